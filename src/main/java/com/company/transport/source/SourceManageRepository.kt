/*
 * Wraps the backend requests used by the source-management screen, each authorised with the token
 * from SharedPreferencesUtils. The suspend functions return the results of the rxHttp helpers,
 * while unsubscribe, breach, offShelf and cancelProductAssign go through get and report to an Int
 * callback.
 */
package com.company.transport.source

import android.content.Context
import com.company.core.base.get
import com.company.core.base.rxHttpDelete
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonObject

class SourceManageRepository(val context: Context) {
    /**
     * Built on first access, so SharedPreferencesUtils is only created when a request first needs
     * the token or company id.
     */
    private val preferences by lazy {
        SharedPreferencesUtils(context)
    }

    suspend fun getOrderStatus() = rxHttpGetJsonArray("https://api.cargo.example/datacenter/dictionary/011/items", preferences.token, context)

    /**
     * Page and pageSize go in the query string, while status, both address filters and the stored
     * companyId go in the JSON body. Gson's addProperty turns a null filter into JSON null.
     */
    suspend fun searchList(page: Int,
                           pageSize: Int,
                           orderStatus: String?,
                           loadAddress: String? = "",
                           unloadAddress: String? = "") =
            rxHttpPostJsonObject("https://api.cargo.example/product/compApp/v1/contracts/products/page?page=$page&pageSize=$pageSize",
                    JsonObject().apply {
                        addProperty("orderStatus", orderStatus)
                        addProperty("loadFullAddress", loadAddress)
                        addProperty("unloadFullAddress", unloadAddress)
                        addProperty("companyId", preferences.companyId)
                    },
                    preferences.token,
                    context)

    /**
     * These callback-based calls dereference the token with !!, so they throw when no token is
     * stored, whereas the suspend calls pass it as nullable.
     */
    fun unsubscribe(serialNumber: String, callback: (Int) -> Unit) {
        get(
                "https://api.cargo.example/product/compApp/v1/contracts/unsubscribe?serialNumber=$serialNumber", preferences.token!!,
                callback
        )
    }

    fun breach(serialNumber: String, callback: (Int) -> Unit) {
        get(
                "https://api.cargo.example/product/compApp/v1/contracts/breach?serialNumber=$serialNumber", preferences.token!!,
                callback
        )
    }

    fun offShelf(serialNumber: String, callback: (Int) -> Unit) {
        get(
                "https://api.cargo.example/product/compApp/v1/offShelf/$serialNumber", preferences.token!!,
                callback
        )
    }

    suspend fun delete(serialNumber: String?) =
            rxHttpDelete("https://api.cargo.example/product/compApp/v1/contract/$serialNumber", preferences.token, context)

    fun cancelProductAssign(serialNumber: String, callback: (Int) -> Unit) {
        get(
                "https://api.cargo.example/transport/compApp/v1/contracts/cancelProductAssign?serialNumber=$serialNumber", preferences.token!!,
                callback
        )
    }

}
