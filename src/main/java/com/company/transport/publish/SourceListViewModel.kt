/*
 * Runs the source list request on the view model's coroutine scope and passes the data of a
 * successful response to the caller's callback.
 */
package com.company.transport.publish

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

class SourceListViewModel(application: Application) : AndroidViewModel(application) {

    private val sourceRepository by lazy {
        SourceRepository(getApplication())
    }

    fun searchList(page: Int, pageSize: Int, request: (JsonObject) -> Unit) {
        viewModelScope.launch {
            // runCatching catches any exception from the repository call, so on failure the
            // callback is never invoked and nothing is reported.
            runCatching {
                sourceRepository.getSourceList(page, pageSize)
            }.onSuccess {
                request(it.data())
            }
        }
    }

}
