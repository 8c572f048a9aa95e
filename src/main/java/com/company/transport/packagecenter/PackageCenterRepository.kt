/*
 * Suspend wrappers around RetrofitClient.apiService calls for purchase items, a data dictionary,
 * the user package URL and activity rules. Each method takes the response's success part through
 * apiData() and returns a nullable result.
 */
package com.company.transport.packagecenter

import android.content.Context
import com.company.core.api.RetrofitClient
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.bean.ActivityRulesModel
import com.company.transport.bean.DataDictionaryModel
import com.company.transport.bean.PurchaseItemsModel
import com.company.transport.bean.UserPackageUrlModel

class PackageCenterRepository(val context: Context) {

    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }


    /**
     * The type string is passed through unchanged as the request parameter.
     */
    suspend fun getPurchaseItems(type: String): List<PurchaseItemsModel>? {
        return RetrofitClient.apiService.getPurchaseItems(type).success.apiData()
    }

    suspend fun getDataDictionary(): List<DataDictionaryModel>? {
        return RetrofitClient.apiService.getDataDictionary().success.apiData()
    }

    suspend fun getUserPackageURL(): UserPackageUrlModel? {
        return RetrofitClient.apiService.getUserPackageURL().success.apiData()
    }

    suspend fun getActivityRules(): ActivityRulesModel? {
        return RetrofitClient.apiService.getActivityRules().success.apiData()
    }
}
