/*
 * Wraps the freight-management HTTP endpoints and reads the auth token and company id from
 * SharedPreferencesUtils on each call. The suspend methods return rxHttp results that
 * FreightManageViewModel awaits in coroutines, while unsubscribe and breach pass a callback to the
 * non-suspending get helper.
 */
package com.company.transport.freight

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.get
import com.company.core.base.rxHttpDelete
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonObject

class FreightManageRepository(val context: Context) {

  /**
   * Built on first use, so the preferences are first opened by whichever request runs first.
   */
  private val preferences by lazy { SharedPreferencesUtils(context) }

  suspend fun getOrderStatus() = rxHttpGetJsonArray(
    "https://api.freight.example/datacenter/dictionary/011/items", preferences.token, context
  )

  suspend fun searchList(
    page: Int, pageSize: Int, orderStatus: String, loadAddress: String? = "", unloadAddress: String? = ""
  ): SimpleData<JsonObject> {
    // Paging goes in the query string and filters go in the body; page 2 with pageSize 10 gives
    // ...page?page=2&pageSize=10.
    val url = "https://api.freight.example/transport/compApp/v1/contracts/transports/page" + "?page=$page&pageSize=$pageSize"
    val json = JsonObject().apply {
      addProperty("orderStatus", orderStatus)
      // Gson's addProperty stores a null address as JsonNull, so passing null sends something
      // different from the empty-string default.
      addProperty("loadAddress", loadAddress)
      addProperty("unloadAddress", unloadAddress)
      addProperty("companyId", preferences.companyId)
    }
    return rxHttpPostJsonObject(url, json, preferences.token, context)
  }

  /**
   * The !! makes a stored token a precondition; without one, NullPointerException is thrown before
   * any request is made.
   */
  fun unsubscribe(serialNumber: String, callback: (Int) -> Unit) =
    get(
      "https://api.freight.example/product/compApp/v1/contracts/unsubscribe" + "?serialNumber=$serialNumber",
      preferences.token!!, callback
    )

  fun breach(serialNumber: String, callback: (Int) -> Unit) =
    get("https://api.freight.example/product/compApp/v1/contracts/breach" + "?serialNumber=$serialNumber", preferences.token!!, callback)

  suspend fun delete(serialNumber: String) = rxHttpDelete("https://api.freight.example/transport/compApp/v1/transportCapacity" + "/$serialNumber", preferences.token, context)
}
