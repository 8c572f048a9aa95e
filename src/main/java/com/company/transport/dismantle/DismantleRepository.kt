/*
 * Wraps the HTTP endpoints for contract products, fleets and drivers, adding the stored token and,
 * where needed, the company id from shared preferences to each request. The suspend functions
 * return wrapped results from the core HTTP helpers, while publish and realSave report back
 * through a callback with a code and a message.
 */
package com.company.transport.dismantle

import android.content.Context
import com.company.core.base.ArrayData
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpGetList
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.entity.Inventory
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class DismantleRepository(val context: Context) {
    /**
     * Read on every call, so each request uses the current token and company id.
     */
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(
            context
        )
    }

    suspend fun inventoryList(): ArrayData<List<Inventory>> = rxHttpGetList(
        "https://api.freight.example/product/compApp/v1/contracts/products/inventory",
        preferences.token, Inventory::class.java, context
    )

    suspend fun getFleets(
         page: Int,
         pageSize: Int,
        numFilter: Int
    ): SimpleData<JsonObject> {
        // The paging values and numFilter are sent in the POST body, and platformState is always
        // 0.
        val filter = JsonObject()
        filter.addProperty("platformState", 0)
        filter.addProperty("pageSize", pageSize)
        filter.addProperty("page", page)
        filter.addProperty("numFilter", numFilter)
        return rxHttpPostJsonObject(
            "https://api.freight.example/company/compApp/v1/team/list/page",
            filter, preferences.token, context
        )
    }

    suspend fun getCompanyDriver(
        teamId:Long,
        page: Int,
        pageSize: Int
    ): SimpleData<JsonObject> {
        // teamId, a fixed 0 segment, the page and the page size are all placed in the URL path.
        return rxHttpGetJsonObject(
            "https://api.freight.example/company/compApp/v1/team/info/${teamId}/0/$page/$pageSize",
            preferences.token, context
        )
    }

    suspend fun getDriver( page: Int, pageSize: Int): SimpleData<JsonObject> {
        return rxHttpGetJsonObject(
            "https://api.freight.example/company/compApp/v1/companyUser/companyDriver/${preferences.companyId}?page=$page&pageSize=$pageSize",
            preferences.token, context
        )
    }

    fun publish(
        entity: JsonArray,
        callback: (code: Int, msg: String) -> Unit
    ) {
        // The non-null assertion throws if no token is stored, before any request is made.
        post(
            "https://api.freight.example/product/compApp/v1/contracts/products/batchIssue?companyId=${preferences.companyId}",
            entity,
            preferences.token!!,
            callback
        )
    }

    fun realSave(
        operationType: Int,
        entity: JsonArray,
        callback: (code: Int, msg: String) -> Unit
    ) {
        // operationType goes straight into the query string; the preview screen passes 2.
        post(
            "https://api.freight.example/product/compApp/v1/contract?operationType=$operationType&companyId=${preferences.companyId}",
            entity,
            preferences.token!!,
            callback
        )
    }
}
