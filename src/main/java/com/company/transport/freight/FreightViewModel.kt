/*
 * Wraps FreightRepository for the freight screens. Each fetch method runs its repository call in
 * viewModelScope, passes the response's data object to the caller's callback on success, and shows
 * a toast on failure. The attent methods pass straight through, so their threading and errors are
 * handled by the repository.
 */
package com.company.transport.freight

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.util.toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class FreightViewModel(application: Application) : AndroidViewModel(application) {
    private val productRepository by lazy {
        FreightRepository(getApplication())
    }

    fun getFreightMore(serialNumber: String, callback: (json: JsonObject) -> Unit) {
        viewModelScope.launch {
            // Only the repository call is inside runCatching. The callback runs afterwards and
            // needs data to be non-null.
            kotlin.runCatching { productRepository.getFreightMore(serialNumber) }
                .onSuccess { callback(it.data!!) }
                .onFailure { toast(getApplication(), "获取订单数据异常") }
        }
    }

    /**
     * Same flow, with tlId also sent to the repository.
     */
    fun getFreightMore(serialNumber: String, tlId: Long, callback: (json: JsonObject) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching { productRepository.getFreightMore(serialNumber, tlId) }
                .onSuccess { callback(it.data!!) }
                .onFailure { toast(getApplication(), "获取订单数据异常") }
        }
    }

    fun getFreightInviteMore(serialNumber: String, callback: (json: JsonObject) -> Unit) {
        viewModelScope.launch {
            kotlin.runCatching { productRepository.getFreightInviteMore(serialNumber) }
                .onSuccess { callback(it.data!!) }
                .onFailure { toast(getApplication(), "获取订单数据异常") }
        }
    }

    /**
     * No coroutine is launched here; the repository decides when callback gets its Int.
     */
    fun attent(serialNumber: String, tid: Long, isFollow: Boolean, callback: (Int) -> Unit) {
        productRepository.attent(serialNumber, tid, isFollow, callback)
    }

    /**
     * Batch form that takes several serial numbers as a JSON array.
     */
    fun attent(serialNumbers: JsonArray, isFollow: Boolean, callback: (Int) -> Unit) {
        productRepository.attent(serialNumbers, isFollow, callback)
    }
}
