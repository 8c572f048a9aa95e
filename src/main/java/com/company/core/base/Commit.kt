/*
 * Lets a caller attach a success or callback handler to ObjectData fluently, getting the owning
 * ViewModel back from each call.
 */
package com.company.core.base

import androidx.lifecycle.ViewModel

import com.google.gson.JsonObject

class Commit<V : ViewModel>(val data: ObjectData<JsonObject, V>) {
    /**
     * 一般情况下不需要调用callBack，如果有特殊处理，会在这里回调
     */
    fun callback(callback: (code: Int, message: String) -> Unit): V {
        // Stores the handler on the shared ObjectData so the request code can call it later.
        data.callback = callback
        return data.viewModel
    }

    /**
     *  当请求成功
     */
    fun success(success: (data: JsonObject) -> Unit): V {
        data.success = success
        return data.viewModel
    }
}
