/*
 * Exposes the freight-management requests to the UI and delivers each result through a callback.
 * Suspend repository calls run in viewModelScope, so they are cancelled when the ViewModel is
 * cleared.
 */
package com.company.transport.freight

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class FreightManageViewModel(application: Application) : AndroidViewModel(application) {

  private val freightManageRepository by lazy { FreightManageRepository(getApplication()) }

  fun initOrderStatus(callback: (JsonArray) -> Unit) {
    viewModelScope.launch {
      // runCatching absorbs request failures, so on failure the callback is never called and
      // callers get no error signal.
      val result = runCatching { freightManageRepository.getOrderStatus() }
      if (result.isSuccess) {
        callback(result.getOrNull()?.data!!)
      }
    }
  }

  fun searchList(page: Int, pageSize: Int, orderStatus: String, loadAddress: String? = "", unloadAddress: String? = "", callback: (JsonObject) -> Unit) {
    viewModelScope.launch {
      val result = runCatching {
        freightManageRepository.searchList(page, pageSize, orderStatus, loadAddress, unloadAddress)
      }
      if (result.isSuccess) {
        callback(result.getOrNull()?.data!!)
      }
    }
  }

  /**
   * Forwarded directly without a coroutine, because the repository's callback-based get does not
   * suspend.
   */
  fun unsubscribe(serialNumber: String, callback: (Int) -> Unit) {
    freightManageRepository.unsubscribe(serialNumber, callback)
  }

  fun breach(serialNumber: String, callback: (Int) -> Unit) {
    freightManageRepository.breach(serialNumber, callback)
  }

  fun delete(serialNumber: String, callback: (Int) -> Unit) {
    viewModelScope.launch {
      val result = runCatching { freightManageRepository.delete(serialNumber) }
      if (result.isSuccess) {
        // Only the response code is passed on, not the response body.
        callback(result.getOrNull()!!.code)
      }
    }
  }
}
