/*
 * Thin view model between an invitation screen and FreightRepository. getInvitation fetches one
 * page on viewModelScope and reports the data. accept goes straight to the repository and passes
 * on the caller's callback.
 */
package com.company.transport.freight

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class FreightInviteViewModel(application: Application) : AndroidViewModel(application) {

    private val freightRepository by lazy { FreightRepository(getApplication()) }

    fun getInvitation(serialNumber: String, page: Int, pageSize: Int, callback: (JsonObject) -> Unit) {
        viewModelScope.launch {
            runCatching {
                freightRepository.getInvitation(serialNumber,page,pageSize)
            }.onSuccess {
                // Failures caught by runCatching and responses with any code other than 200 are
                // dropped, so callback never runs for them. On 200 the data must be non-null.
                if (it.code == 200) callback(it.data!!)
            }
        }
    }

    fun accept(
        productSerialNumbers : JsonArray,
        transportSerialNumber : String,
        tid : Long,
        event : Int,
        callback: (Int) -> Unit
    ) {
        freightRepository.accept(productSerialNumbers, transportSerialNumber, tid, event, callback)
    }


}
