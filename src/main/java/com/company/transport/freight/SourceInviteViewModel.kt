/*
 * Fetches an invitation through a repository on a coroutine and hands the result to a callback,
 * and passes invitation updates straight to the same repository. The repository is built on first
 * use from the application context.
 */
package com.company.transport.freight

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.company.core.base.SimpleData
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class SourceInviteViewModel(application: Application): AndroidViewModel(application) {

    private val sourceInviteRepository by lazy {
        SourceInviteRepository(getApplication())
    }

    var agree = MutableLiveData(0)

    //初始化邀请货源信息
    fun initInvite(serialNumber: String, tid: Long, callback: (SimpleData<JsonObject>) -> Unit) {
        viewModelScope.launch {
            // Any exception from the fetch is caught here, so on failure the callback is never
            // called.
            runCatching {
                sourceInviteRepository.getInvitation(serialNumber, tid)
            }.onSuccess {
                callback(it)
            }
        }
    }

    fun setInvite(transportSerialNumber: String, tid: Long, productSerialNumbers: JsonArray, callback: (Int, String) -> Unit) {
        // No coroutine is used here, so when and on which thread the callback runs depends on the
        // repository.
        sourceInviteRepository.setInvitation(transportSerialNumber, tid, productSerialNumbers, callback)
    }

}
