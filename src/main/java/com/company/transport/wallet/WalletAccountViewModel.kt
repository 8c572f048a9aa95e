/*
 * Holds a multi-step wallet account form as one JsonObject in `data`, checks it, and sends it and
 * related bank queries through WalletRepository. Form fields go into `data` through setContent,
 * and checkStep1 checks that the required ones are filled in. The fields required depend on
 * `cardType`. Each query method hands a repository call and its target holder to a launch helper.
 * branchBankList, payCheck and bindCard read earlier choices such as bankCode or bankCardId from
 * `data`, so those must be set first.
 */
package com.company.transport.wallet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.Commit
import com.company.core.base.JsonArrayData
import com.company.core.base.JsonObjectData
import com.company.core.base.ObjectData
import com.company.core.base.launchJsonArray
import com.company.core.base.launchJsonObject
import com.company.core.base.launchObject
import com.company.core.component.FormItem
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.log
import com.google.gson.JsonObject

class WalletAccountViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built on first use, so the repository does not exist until a query method runs.
     */
    private val walletRepository: WalletRepository by lazy {
        WalletRepository(application)
    }


    val cardType = MutableLiveData<Int>(0)
    val organizationCertLongTime = MutableLiveData<Int>(0)
    /**
     * Starts at 1. next stops at 3 and previous stops at 0, so the step stays within 0 to 3.
     */
    val step = MutableLiveData<Int>(1)
    val validate = MutableLiveData<Int>(1)

    /**
     * setContent changes this object in place, which does not notify observers until
     * refreshContent reassigns it.
     */
    val data = MutableLiveData<JsonObject>(JsonObject())

    val companyInfo = JsonObjectData(this)
    val openBank = JsonObjectData(this)
    val commit = Commit(ObjectData<JsonObject, WalletAccountViewModel>(this))
    val status = MutableLiveData<String>("")
    val bankList = JsonArrayData(this)
    val branchBankList = JsonArrayData(this)
    val payCheck = JsonObjectData(this)
    val bindCard = JsonObjectData(this)
    val bindCardInfo = JsonObjectData(this)


    /**
     * Stops at the first empty field and logs the key of the nine common fields; the certificate
     * checks fail without logging. If `data` holds null, the first check fails.
     */
    fun checkStep1(): Boolean {
        if (data.value?.getString("lepName").isNullOrEmpty()) {
            log("lepName")
            return false
        }
        if (data.value?.getString("lepCardNo").isNullOrEmpty()) {
            log("lepCardNo")
            return false
        }
        if (data.value?.getString("lepValidityBegin").isNullOrEmpty()) {
            log("lepValidityBegin")
            return false
        }

        if (data.value?.getString("lepValidityEnd").isNullOrEmpty()) {
            log("lepValidityEnd")
            return false
        }

        if (data.value?.getString("lepAddress").isNullOrEmpty()) {
            log("lepAddress")
            return false
        }

        if (data.value?.getString("lepPhone").isNullOrEmpty()) {
            log("lepPhone")
            return false
        }

        if (data.value?.getString("bankAcctNo").isNullOrEmpty()) {
            log("bankAcctNo")
            return false
        }

        if (data.value?.getString("bankCode").isNullOrEmpty()) {
            log("bankCode")
            return false
        }

        if (data.value?.getString("bankBranchCode").isNullOrEmpty()) {
            log("bankBranchCode")
            return false
        }

        // Card type 1 also needs the tax and organization certificate copies, their validity dates
        // and the number.
        if (cardType.value == 1) {
            if (data.value?.getString("taxRegistrationCertCopyUrl")
                    .isNullOrEmpty()
            ) {
                return false
            }

            if (data.value?.getString("organizationCertCopyUrl").isNullOrEmpty()) {
                return false
            }

            if (data.value?.getString("organizationCertValidityBegin")
                    .isNullOrEmpty()
            ) {
                return false
            }


            if (data.value?.getString("organizationCertValidityEnd")
                    .isNullOrEmpty()
            ) {
                return false
            }

            if (data.value?.getString("organizationCertNumber").isNullOrEmpty()) {
                return false
            }

        }

        return true
    }

    /**
     * Replaces the whole object, so any fields entered earlier are dropped.
     */
    fun initData() {
        data.value = JsonObject().apply {
            addProperty("bsCardType", 0)
            addProperty("organizationCertLongTime", 0)
        }
    }

    /**
     * Throws if `data` holds null, and returns an empty string for a key that was never set.
     */
    fun getContent(key: String): String {
        if (data.value!!.has(key)) {
            return data.value!!.getString(key)
        } else {
            return ""
        }
    }

    /**
     * Updates the shown form item before the store; if `data` holds null, the value is not stored.
     */
    fun setContent(v: FormItem? = null, key: String, value: String) {
        if (v != null) {
            v.setContent(value)
        }
        data.value?.addProperty(key, value)
    }

    /** The same store without a form item to show the value in. */
    fun setContent(key: String, value: String) = setContent(null, key, value)

    /**
     * Assigning the same object makes LiveData send it to observers again after changes made in
     * place.
     */
    fun refreshContent() {
        data.value = data.value
    }


    /**
     * Flips between 0 and 1, and any other value, null included, becomes 0. For example, 0 becomes
     * 1, then "1" is stored under bsCardType as a string.
     */
    fun switchCardType() {
        cardType.value = if (cardType.value == 0) {
            1
        } else {
            0
        }
        setContent(key = "bsCardType", value = cardType.value.toString())
    }


    fun next() {
        if (step.value!! < 3) {
            step.value = step.value!! + 1
        }
    }

    fun previous() {
        if (step.value!! > 0) {
            step.value = step.value!! - 1
        }
    }


    fun queryOpenBank(){
        launchJsonObject(this,{walletRepository.queryOpenBank()},openBank,getApplication<Application>())
    }

    fun queryCompanyInfo(){
        launchJsonObject(this,{walletRepository.queryCompanyInfo()},companyInfo,getApplication<Application>())
    }

    fun companyApply(){
        // Sends the live form object itself and posts the reply into commit.data.
        launchObject(this,{walletRepository.companyApply(data.value!!)},commit.data,getApplication<Application>())
    }

    fun bankList(name:String){
        launchJsonArray(this,{walletRepository.bankList(name)},bankList,getApplication<Application>())
    }


    fun branchBankList(name:String){
        // bankCode is read inside the lambda, when the call runs, so a bank must be chosen before
        // the branch search.
        launchJsonArray(this,{walletRepository.branchBankList(name,data.value!!.getString("bankCode"))},branchBankList,getApplication<Application>())
    }


    fun payCheck(payAmount:String){
        // The card id is read now, before the launch, from the current form.
        val id = data.getInt("bankCardId")
        launchJsonObject(this,{walletRepository.payCheck(id,payAmount)},payCheck,getApplication<Application>())
    }


    fun bindCard(){
        // All three values are read before launching, so later edits to the form do not change
        // this request.
        val acctNo = data.getString("bankAcctNo")
        val bankCode = data.getString("bankCode")
        val bankBranchCode = data.getString("bankBranchCode")
        launchJsonObject(this,{walletRepository.bindCard(acctNo,bankCode,bankBranchCode)},bindCard,getApplication<Application>())
    }

    fun getBindCard(id:Int){
        launchJsonObject(this,{walletRepository.getBindCard(id)},bindCardInfo,getApplication<Application>())

    }

}
