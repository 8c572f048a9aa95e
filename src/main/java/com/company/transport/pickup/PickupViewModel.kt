/*
 * Runs pickup list searches and single-record lookups on a lazily built PickupRepository inside
 * viewModelScope coroutines, then hands the results to caller-supplied callbacks. Any thrown
 * exception is swallowed by runCatching, so when a request fails the callback is simply never
 * invoked.
 */
package com.company.transport.pickup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.base.SimpleData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class PickupViewModel(application: Application) : AndroidViewModel(application) {

    private val carryRepository by lazy {
        PickupRepository(getApplication())
    }

    fun searchList(
        page: Int, pageSize: Int, querySearch: String = "",
        callback: (SimpleData<JsonArray>) -> Unit
    ) {

        viewModelScope.launch {
            runCatching { carryRepository.searchList(page, pageSize, querySearch) }
                .onSuccess {
                    callback(it)
                }
        }
    }

    fun getInfo(serialNumber: String, callback: (SimpleData<JsonObject>) -> Unit) {
        viewModelScope.launch {
            runCatching { carryRepository.getInfo(serialNumber) }
                .onSuccess {
                    // Unlike searchList, this method drops any response whose code is not 200
                    // without calling back.
                    if (it.code == 200) {
                        callback(it)
                    }
                }
        }
    }

}
