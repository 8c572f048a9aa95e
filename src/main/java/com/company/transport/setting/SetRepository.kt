/*
 * Sends the account-setting requests: setting or changing the password, sending an SMS code,
 * account cancellation and logout. Each request except logoutAction carries the token read from
 * SharedPreferencesUtils. Password values pass through encode before they leave the device.
 * setPassWord and logoutAction are suspend functions returning a result, while the rest report
 * through callbacks.
 */
package com.company.transport.setting

import android.content.Context
import com.company.core.api.RetrofitClient
import com.company.core.base.SimpleData
import com.company.core.base.get
import com.company.core.base.post
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.encode
import com.company.transport.entity.toJsonObject
import com.google.gson.JsonObject

class SetRepository(val context: Context) {
     private val preferences: SharedPreferencesUtils by lazy { SharedPreferencesUtils(context) }

    suspend fun setPassWord(entity: SetPasswordEntity?): SimpleData<JsonObject> {
        val requestJson = entity.toJsonObject()
        // Gson's addProperty replaces an existing key, so if the serialized entity already holds
        // these fields the encoded values take their place; a null entity adds them as JSON null.
        requestJson.addProperty("password", entity?.let { encode(it.password) })
        requestJson.addProperty("againword", entity?.let { encode(it.againword) })
        return rxHttpPostJsonObject(
            "https://api.transport.example/user/compApp/v1/password/set",
            requestJson,
            preferences.token,
            context
        )
    }

    fun changePassWord(entity: ChangePasswordEntity?, callback: (Int,String) -> Unit) {
        val requestJson = JsonObject()
        // The entity must be non-null here, or the call throws before any request.
        requestJson.addProperty("password", encode(entity!!.password))
        requestJson.addProperty("originalPwd", encode(entity.originalPwd))
        // The stored token must exist; a missing token throws here and in the other callback-based
        // calls.
        post("https://api.transport.example/user/compApp/v1/password/modify", requestJson, preferences.token!!, callback)
    }

    fun userCancellation(callback: (Int) -> Unit) {
        get("https://api.transport.example/user/compApp/v1/userCancellation/submit", preferences.token!!, callback)
    }

    fun sendSms(mobile: String,callback: (Int?) -> Unit) {
        get("https://api.transport.example/user/sendLogin/$mobile", preferences.token!!, callback)
    }

    fun logout(callback: (Int) -> Unit){
        post("https://api.transport.example/oauth/oauthApp/logout",preferences.token!!,callback)
    }

    suspend fun logoutAction() =
        RetrofitClient.apiService.logoutAction().success.apiData()
}
