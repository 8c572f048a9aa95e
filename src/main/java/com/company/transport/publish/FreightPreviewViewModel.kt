/*
 * Holds the preview screen's checkbox state and passes save and publish requests for the order
 * JSON to FreightRepository. A save reports its outcome as a toast, while a publish hands the
 * result code and message back to the caller's callback.
 */
package com.company.transport.publish

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.company.core.util.toast
import com.google.gson.JsonObject

class FreightPreviewViewModel(application: Application) : AndroidViewModel(application) {
    private val freightRepository by lazy { FreightRepository(getApplication()) }
    /**
     * A value of 0 means unticked; the activity toggles it and observes it.
     */
    var agree = MutableLiveData(0)

    fun save(data: JsonObject) {
        freightRepository.save(data) { code, message ->
            toast(getApplication(), if (code == 200) "保存成功" else message)
        }
    }

    fun publish(data: JsonObject, callback: (Int, String) -> Unit) {
        freightRepository.publish(data, callback)
    }

    /**
     * Writes key/value into splitProfit of the first transportInfoVos entry, mutating the passed
     * object in place, and returns the same instance.
     */
    private fun setSplitProfitPercent(
        data: JsonObject,
        key: String,
        value: String
    ): JsonObject {
        data.getAsJsonArray("transportInfoVos")
            .get(0)
            .asJsonObject
            .getAsJsonObject("splitProfit")
            .addProperty(key, value)
        return data
    }
}
