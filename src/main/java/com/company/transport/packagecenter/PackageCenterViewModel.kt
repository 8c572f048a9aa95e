/*
 * Loads four kinds of package-center data through a repository, posting each result to its own
 * LiveData and then setting a matching success flag. Each fetch method runs its repository call
 * inside launchOnIO and writes the result before its flag. Nothing in this class sets a flag back
 * to false, so once a fetch has succeeded its flag stays true through later calls.
 */
package com.company.transport.packagecenter

import androidx.lifecycle.MutableLiveData
import com.company.core.base.BaseViewModel
import com.company.transport.TransportApplication
import com.company.transport.bean.ActivityRulesModel
import com.company.transport.bean.DataDictionaryModel
import com.company.transport.bean.PurchaseItemsModel
import com.company.transport.bean.UserPackageUrlModel

class PackageCenterViewModel : BaseViewModel() {
    /**
     * Built lazily, so the repository is created on the first fetch rather than with the view
     * model.
     */
    private val homeWanRepository by lazy { PackageCenterRepository(TransportApplication.instance) }
    val dataDictionaryModelList = MutableLiveData<List<DataDictionaryModel>>()
    /**
     * Starts false and becomes true only after a getDataDictionary result has been posted.
     */
    val dataDictionarySuccess = MutableLiveData(false)
    val purchaseItemsList = MutableLiveData<List<PurchaseItemsModel>>()
    val purchaseItemsSuccess = MutableLiveData(false)
    val userPackageUrlModel = MutableLiveData<UserPackageUrlModel>()
    val userPackageUrlSuccess = MutableLiveData(false)
    val activityRulesModel = MutableLiveData<ActivityRulesModel>()
    val activityRulesSuccess = MutableLiveData(false)

    fun getUserPackageURL() = launchOnIO {
        val response = homeWanRepository.getUserPackageURL()
        // The data is posted before the flag, so an observer that reacts to the flag finds the
        // model LiveData already updated.
        userPackageUrlModel.postValue(response)
        userPackageUrlSuccess.postValue(true)
    }

    /**
     * The type string goes to the repository unchanged, and the result replaces the whole
     * purchaseItemsList value.
     */
    fun getPurchaseItems(type: String) = launchOnIO {
        val result = homeWanRepository.getPurchaseItems(type)
        purchaseItemsList.postValue(result)
        purchaseItemsSuccess.postValue(true)
    }

    fun getDataDictionary() = launchOnIO {
        val result = homeWanRepository.getDataDictionary()
        dataDictionaryModelList.postValue(result)
        dataDictionarySuccess.postValue(true)
    }

    fun getActivityRules() = launchOnIO {
        val response = homeWanRepository.getActivityRules()
        activityRulesModel.postValue(response)
        activityRulesSuccess.postValue(true)
    }
}
