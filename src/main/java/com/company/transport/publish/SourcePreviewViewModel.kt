/*
 * Wraps the single order object in a one-element JsonArray and passes it to SourceRepository to
 * save or publish it. Also holds the agreement toggle state that the activity observes.
 */
package com.company.transport.publish

import android.app.Application
import android.os.Handler

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.company.core.util.toast
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class SourcePreviewViewModel(application: Application) : AndroidViewModel(application) {
    private val sourceRepository by lazy { SourceRepository(getApplication()) }
    /**
     * Starts at 0, so the activity keeps submit disabled until the value is toggled to 1.
     */
    var agree = MutableLiveData(0)
    fun save(data: JsonObject, handler: Handler) {
        val array = JsonArray()
        array.add(data)
        // Code 200 shows a fixed success text; any other code shows the repository message, or a
        // fixed failure text when that message is null.
        sourceRepository.realSave(array) { code, message ->
            toast(
                getApplication(), when (code) {
                    200 -> "保存成功"
                    else -> message ?: "保存失败"
                }, handler
            )
        }
    }

    fun publish(data: JsonObject, callback: (Int, String) -> Unit) {
        val array = JsonArray()
        array.add(data)
        // The repository's code and message are forwarded to the caller unchanged.
        sourceRepository.publish(array) { code, message ->
            callback(code, message)
        }
    }
}
