/*
 * Backs a source-management screen by forwarding order-status, search and per-item action requests
 * to a repository and returning results through callbacks. Status, search and delete requests run
 * in viewModelScope inside runCatching, so a failure is swallowed and the callback never runs.
 * Search reads the mutable page and pageSize fields when it is called, so callers set them first.
 */
package com.company.transport.source

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.company.core.base.JsonObjectData
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.launch

class SourceManageViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built on first use, with the application context.
     */
    private val sourceManageRepository by lazy {
        SourceManageRepository(getApplication())
    }
    val products = JsonObjectData(this)
    /**
     * Starts at 1 and is never advanced here; paging is left to callers.
     */
    var page = 1
    var pageSize = 10

    fun initOrderStatus(callback: (JsonArray) -> Unit) {
        viewModelScope.launch {
            runCatching {
                sourceManageRepository.getOrderStatus()
            }.onSuccess {
                callback(it.data())
            }
        }
    }

    fun searchList(
        orderStatus: String,
        loadAddress: String? = "",
        unloadAddress: String? = "",
        callback: (JsonObject) -> Unit
    ) {
        viewModelScope.launch {
            runCatching {
                sourceManageRepository.searchList(
                    page,
                    pageSize,
                    orderStatus,
                    loadAddress,
                    unloadAddress
                )
            }.onSuccess {
                callback(it.data())
            }
        }
    }

    /**
     * Hands the callback straight to the repository without launching a coroutine, unlike delete.
     */
    fun unsubscribe(serialNumber: String, callback: (Int) -> Unit) {
        sourceManageRepository.unsubscribe(serialNumber, callback)
    }

    fun breach(serialNumber: String, callback: (Int) -> Unit) {
        sourceManageRepository.breach(serialNumber, callback)
    }

    fun offShelf(serialNumber: String, callback: (Int) -> Unit) {
        sourceManageRepository.offShelf(serialNumber, callback)
    }

    fun delete(serialNumber: String, callback: (Int) -> Unit) {
        viewModelScope.launch {
            runCatching {
                sourceManageRepository.delete(serialNumber)
            }.onSuccess {
                // Only the response code reaches the caller, not any response data.
                callback(it.code)
            }
        }
    }

    fun cancelProductAssign(serialNumber: String, callback: (Int) -> Unit) {
        sourceManageRepository.cancelProductAssign(serialNumber, callback)
    }
}
