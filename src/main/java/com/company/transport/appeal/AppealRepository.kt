/*
 * Sends an appeal to the server. commit builds a JSON body from the form fields and posts it with
 * the saved token.
 */
package com.company.transport.appeal

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonObject

class AppealRepository(val context: Context) {

    /**
     * Created on first use, when commit reads the token.
     */
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }

    /**
     * Photo URLs and the order ID are added only when non-empty, so blank optional fields are left
     * out of the body.
     */
    suspend fun commit(appealType: String, content: String, uploadPicUrl:String = "",
                       orderId: String = ""): SimpleData<JsonObject> {
        val data = JsonObject().apply {
            addProperty("appealType", appealType)
            addProperty("content", content)
            if (uploadPicUrl.isNotEmpty()) addProperty("uploadPicUrl", uploadPicUrl)
            if (orderId.isNotEmpty()) addProperty("orderId", orderId)
        }
        return rxHttpPostJsonObject("https://api.example/bus/compApp/v1/appeal/save", data, preferences.getToken(), context)
    }
}
