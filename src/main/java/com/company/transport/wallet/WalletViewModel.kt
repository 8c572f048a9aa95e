/*
 * Exposes wallet data to the UI: each public method passes a lambda calling the matching
 * WalletRepository method, one holder field and the application to a shared launch helper. Callers
 * trigger loads through the methods, which return nothing, and read results from the holder
 * fields.
 */
package com.company.transport.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.company.core.base.Commit
import com.company.core.base.JsonArrayData
import com.company.core.base.JsonObjectData
import com.company.core.base.ObjectData
import com.company.core.base.launchJsonArray
import com.company.core.base.launchJsonObject
import com.company.core.base.launchObject

class WalletViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * Built on first access, which happens inside a request lambda, using the application context.
     */
    private val walletRepository by lazy {
        WalletRepository(getApplication())
    }

    val amount = JsonObjectData<WalletViewModel>(this)
    val list = JsonArrayData<WalletViewModel>(this)
    val openBank = JsonObjectData<WalletViewModel>(this)
    val virtualBank = JsonObjectData<WalletViewModel>(this)
    /**
     * Commit wraps its own ObjectData, and cashOut targets that inner data rather than a direct
     * holder.
     */
    val commit = Commit<WalletViewModel>(ObjectData(this))
    val amountList = JsonArrayData<WalletViewModel>(this)
    val unSettlementList = JsonArrayData<WalletViewModel>(this)

    /**
     * 总金额
     */
    fun amountTotal() {
        launchJsonObject(request = { walletRepository.amountTotal() }, liveData = amount, getApplication())
    }

    /**
     * 所有银行卡列表
     */
    fun bankCardList(status: String = "") {
        launchJsonArray(request = { walletRepository.bankCardList(status) }, list, getApplication())
    }

    fun queryOpenBank() {
        launchJsonObject(request = { walletRepository.queryOpenBank() }, openBank, getApplication())
    }

    /**
     * Inside the lambda, amount is the String parameter, which shadows the amount holder field.
     */
    fun cashOut(bankCarkId: Int, amount: String) {
        launchObject(request = { walletRepository.cashOut(bankCarkId, amount) }, commit.data, getApplication())
    }

    fun virtualBank() {
        launchJsonObject(request = { walletRepository.virtualBank() }, virtualBank, getApplication())
    }

    /**
     * Shares its name with the amountList holder; Kotlin keeps the method and property apart.
     */
    fun amountList(searchTime: String, page: Int, pageSize: Int) {
        launchJsonArray(request = { walletRepository.amountList(searchTime, page, pageSize) }, amountList, getApplication())
    }

    fun unSettlementList(searchTime: String, page: Int, pageSize: Int) {
        launchJsonArray(request = { walletRepository.unSettlementList(searchTime, page, pageSize) }, unSettlementList, getApplication())
    }
}
