/*
 * Holds the agreement checkbox state for the preview screen and passes save and publish requests
 * to DismantleRepository. Each request wraps the single contract object in a one-element JSON
 * array, which is the form the repository's endpoints take.
 */
package com.company.transport.dismantle

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class DismantlePreviewViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created lazily on first save or publish.
     */
    private val dismantleRepository: DismantleRepository by lazy { DismantleRepository(getApplication()) }

    /**
     * 0 means not agreed and 1 means agreed; it starts at 0, so submitting is blocked until the
     * screen changes the value.
     */
    var agree = MutableLiveData(0)

    fun save(
        type: Int,
        data: JsonObject,
        callback: (code: Int, msg: String) -> Unit
    ) {
        val array = JsonArray()
        array.add(data)
        dismantleRepository.realSave(type, array, callback)
    }

    fun publish(
        data: JsonObject,
        callback: (code: Int, msg: String) -> Unit
    ) {
        val array = JsonArray()
        array.add(data)
        // The lambda only forwards the code and message unchanged.
        dismantleRepository.publish(array) { i: Int, s: String -> callback(i, s) }
    }
}
