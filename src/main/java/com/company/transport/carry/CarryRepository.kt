/*
 * Wraps the HTTP calls for carrier contracts: a paged search, the appraisal dictionary, contract
 * details and posting an appraisal. Every request carries the token from shared preferences. The
 * three suspend functions return SimpleData wrappers, while setAppraise reports its result through
 * a callback.
 */
package com.company.transport.carry

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonArray
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class CarryRepository(val context: Context) {

    /**
     * The preferences helper is built on the first request and then reused.
     */
    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     * page and pageSize go into the query string, and querySearch goes into the JSON body,
     * defaulting to empty.
     */
    suspend fun searchList(page: Int, pageSize: Int, querySearch: String = ""): SimpleData<JsonArray> {
        val url = "https://api.freight.example/product/compApp/v1/contracts/product/carriers?page=$page&pageSize=$pageSize"
        val tempData = JsonObject()
        tempData.addProperty("querySearch", querySearch)
        return rxHttpPostJsonArray(url, tempData, preferences.token, context)
    }

    suspend fun getAppraise(): SimpleData<JsonArray> {
        val url = "https://api.freight.example/datacenter/dictionary/026/items"
        return rxHttpGetJsonArray(url, preferences.token, context)
    }

    suspend fun getInfo(serialNumber: String): SimpleData<JsonObject> {
        // serialNumber is appended to the path as-is, without encoding.
        val url = "https://api.freight.example/product/compApp/v1/contracts/product/carrier/" + serialNumber
        return rxHttpGetJsonObject(url, preferences.token, context)
    }

    fun setAppraise(serialNumber:String,score:Int,content:String,callback: Int.(error: String) -> Unit) {
        val url = "https://api.freight.example/product/compApp/v1/contracts/product/comment"
        val data = JsonObject()
        data.addProperty("serialNumber", serialNumber)
        data.addProperty("content", content)
        data.addProperty("score", score)
        // This call needs a stored token; `!!` throws if there is none.
        post(url,data, preferences.token!!, callback,context)
    }
}
