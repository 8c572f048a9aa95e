/*
 * Wraps the two invitation requests, and each one sends the token from SharedPreferencesUtils.
 * getInvitation fetches the invitation data for a transport serial number and tid. setInvitation
 * posts the chosen product serial numbers and reports the result through a code and message
 * callback.
 */
package com.company.transport.freight

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class SourceInviteRepository(val context: Context) {

    /**
     * Created on first use, so the context is only touched when a request is made.
     */
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }

    suspend fun getInvitation(serialNumber: String, tid: Long):SimpleData<JsonObject> =  rxHttpGetJsonObject(
        "https://api.carrier.example/transport/compApp/v1/contracts/product/invitation?serialNumber=$serialNumber&tid=$tid",preferences.getToken(),context,
    )


    /**
     * getToken() must return non-null here because of !!, whereas getInvitation passes the token
     * through unchecked.
     */
    fun setInvitation(transportSerialNumber:String, tid:Long, productSerialNumbers:JsonArray, callback:(Int, String) -> Unit) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("transportSerialNumber",transportSerialNumber)
        jsonObject.addProperty("tid",tid)
        jsonObject.add("productSerialNumbers",productSerialNumbers)
        post(
            "https://api.carrier.example/transport/compApp/v1/hall/invitation/launch",
            jsonObject,preferences.getToken()!!,callback,context,
        )
    }

}
