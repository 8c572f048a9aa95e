/*
 * Wraps the freight detail, follow, invitation and acceptance endpoints, reading the token lazily
 * from SharedPreferencesUtils. The lookups are suspend functions that return the
 * rxHttpGetJsonObject result. The follow and accept methods build a Gson body and send it through
 * the callback-based post helper.
 */
package com.company.transport.freight

import android.content.Context
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class FreightRepository(val context: Context) {

  private val preferences by lazy { SharedPreferencesUtils(context) }

  /**
   * Given only a serial number, this calls the path-style transportCapacity endpoint; the overload
   * below adds tlId and queries the hall variant instead.
   */
  suspend fun getFreightMore(serialNumber: String) = rxHttpGetJsonObject(
    "https://api.freight.example/transport/compApp/v1/transportCapacity" + "/$serialNumber", preferences.token, context
  )

  suspend fun getFreightMore(serialNumber: String, tlId: Long) = rxHttpGetJsonObject(
    "https://api.freight.example/transport/compApp/v1/hall/transportCapacity" + "?serialNumber=$serialNumber&tlId=$tlId",
    preferences.token, context
  )

  fun attent(serialNumber: String, tid: Long, isFollow: Boolean, callback: (Int) -> Unit) {
    val data = JsonObject().apply {
      // snInfo is always an array, here holding a single {tid, serialNumber} object, so single and
      // batch follows share one body shape.
      add("snInfo", JsonArray().apply {
        add(JsonObject().apply {
          addProperty("tid", tid)
          addProperty("serialNumber", serialNumber)
        })
      })
      addProperty("event", 2)
      // select carries isFollow, so the same endpoint both follows and unfollows.
      addProperty("select", isFollow)
    }

    post("https://api.freight.example/transport/compApp/v1/contracts/thumbs", data, preferences.token!!, callback, context)
  }

  /**
   * serialNumbers is inserted unchanged, so each element must already be a {tid, serialNumber}
   * object like the one built above.
   */
  fun attent(serialNumbers: JsonArray, isFollow: Boolean, callback: (Int) -> Unit) {
    val data = JsonObject().apply {
      add("snInfo", serialNumbers)
      addProperty("event", 2)
      addProperty("select", isFollow)
    }

    post("https://api.freight.example/transport/compApp/v1/contracts/thumbs", data, preferences.token!!, callback, context)
  }

  suspend fun getInvitation(serialNumber: String, page: Int, pageSize: Int) = rxHttpGetJsonObject(
    "https://api.freight.example/transport/compApp/v1/invitation/list" + "?serialNumber=$serialNumber&page=$page&pageSize=$pageSize",
    preferences.token, context
  )

  suspend fun getFreightInviteMore(serialNumber: String) = rxHttpGetJsonObject(
    "https://api.freight.example/transport/compApp/v1/contract" + "?serialNumber=$serialNumber",
    preferences.token, context
  )

  /**
   * Here the caller chooses event, unlike the fixed event 2 in the follow bodies; a stored token
   * is required, or the !! throws before posting.
   */
  fun accept(productSerialNumbers: JsonArray, transportSerialNumber: String, tid: Long, event: Int, callback: (Int) -> Unit) {
    val data = JsonObject().apply {
      addProperty("event", event)
      addProperty("tid", tid)
      add("productSerialNumbers", productSerialNumbers)
      addProperty("transportSerialNumber", transportSerialNumber)
    }

    post("https://api.freight.example/transport/compApp/v1/invitation/accept", data, preferences.token!!, callback, context)
  }
}
