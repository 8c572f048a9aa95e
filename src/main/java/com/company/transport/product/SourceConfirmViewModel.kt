/*
 * Backs a confirmation screen by sending two kinds of request to a ProductRepository: receive and
 * join-delegation. Each request runs through launchObject together with the application instance
 * and its own result holder.
 */
package com.company.transport.product

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.base.Commit
import com.company.core.base.ObjectData
import com.company.core.base.launchObject
import com.company.transport.TransportApplication
import com.company.transport.bean.JoinDelegationModel

class SourceConfirmViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built on first use, so the repository is only created once receive or joinDelegation is
     * called.
     */
    private val productRepository by lazy { ProductRepository(application) }
    var agree: MutableLiveData<Int> = MutableLiveData(0)
    val commit = Commit<SourceConfirmViewModel>(ObjectData(this))
    val commitData = ObjectData<JoinDelegationModel, SourceConfirmViewModel>(this)

    fun receive(productSerialNumber: String, startTime: String, endTime: String) {
        // Writes into commit.data rather than commitData, so a receive outcome and a join outcome
        // arrive through different holders.
        launchObject(this, { productRepository.receive(productSerialNumber, startTime, endTime) }, commit.data, TransportApplication.instance)
    }

    fun joinDelegation(trainNumber: Int, productSerialNumber: String, startTime: String, endTime: String) {
        launchObject(this, { productRepository.joinDelegation(trainNumber, productSerialNumber, startTime, endTime) }, commitData, TransportApplication.instance)
    }
}
