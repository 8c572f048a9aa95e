/*
 * Builds the URLs for the pickup list and pickup detail endpoints and sends them as GET requests
 * through the shared rxHttp helpers. Each request passes the stored token, and the parsed Gson
 * result comes back wrapped in SimpleData. preferences is created lazily on the first request.
 */
package com.company.transport.pickup

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class PickupRepository(val context: Context) {

    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     * querySearch is sent as the serialNumber parameter, and page and pageSize are inserted into
     * the query string as given.
     */
    suspend fun searchList(
        page: Int,
        pageSize: Int,
        querySearch: String = ""
    ): SimpleData<JsonArray> {
        val url =
            "https://api.logistics.example/product/compApp/v1/contracts/product/pickUpGoods?serialNumber=$querySearch&page=$page&pageSize=$pageSize"
        return rxHttpGetJsonArray(
            url,
            preferences.token,
            context
        )
    }

    /**
     * serialNumber is placed straight into the query string of the info request.
     */
    suspend fun getInfo(serialNumber: String): SimpleData<JsonObject> {
        val url =
            "https://api.logistics.example/product/compApp/v1/contracts/product/pickUpGoods/info?serialNumber=$serialNumber"
        return rxHttpGetJsonObject(
            url, preferences.token,
            context
        )
    }
}
