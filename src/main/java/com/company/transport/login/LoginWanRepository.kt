/*
 * Builds request bodies for password login, code login, SMS sending, registration and password
 * reset, and sends them through the core rxHttp helpers, which return SimpleData results. Password
 * fields go through encode before they are sent. The login, SMS and register calls pass an empty
 * token. resetPassword sends the token read from SharedPreferencesUtils, which is created lazily
 * the first time it is used.
 */
package com.company.transport.login

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.rxHttpPostObject
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.encode
import com.company.core.util.getString
import com.company.transport.entity.LoginData
import com.company.transport.entity.toJsonObject
import com.google.gson.JsonObject

//登录时候用的接口
class LoginWanRepository(val context: Context) {
    /**
     * Because this is lazy, the preferences wrapper is built only when resetPassword first needs
     * the token.
     */
    private val preferences by lazy{
        SharedPreferencesUtils(context)
    }

    suspend fun loginPassword(
        entity: LoginPasswordEntity?
    ): SimpleData<LoginData> {
        // toJsonObject is called on a nullable receiver; when entity is null, no encoded password
        // is added.
        val jsonObject = entity.toJsonObject()
        if (entity != null) {
            // Gson's addProperty replaces any existing password member, so the body carries only
            // the encoded value.
            jsonObject.addProperty("password",entity.password.encode())
        }
        return rxHttpPostObject(
                "https://api.example/oauth/compApp/v1/login",
                jsonObject,
                "",
                LoginData::class.java, context
        )
    }

    suspend fun loginCode(
        entity: LoginCodeEntity?
    ): SimpleData<LoginData> {
        // This posts the serialized entity unchanged to the same endpoint as loginPassword; no
        // field is encoded here.
        return rxHttpPostObject(
                "https://api.example/oauth/compApp/v1/login",
                entity.toJsonObject(),
                "",
                LoginData::class.java, context
        )
    }

    suspend fun sendSms(
            mobile:String
    ): SimpleData<JsonObject> {
        // The mobile is inserted directly into the URL path.
        return rxHttpGetJsonObject(
                "https://api.example/user/sendLogin/$mobile",
                "",
                context
        )
    }

    suspend fun register(
            entity: RegisterEntity?
    ): SimpleData<LoginData> {
        val jsonObject = entity.toJsonObject()
        // Both password fields are read back from the serialized object and overwritten with their
        // encoded forms.
        jsonObject.addProperty("password",jsonObject.getString("password").encode())
        jsonObject.addProperty("confirmPwd",jsonObject.getString("confirmPwd").encode())
        return rxHttpPostObject(
                "https://api.example/user/compApp/v1/register",
                jsonObject,
                "",
                LoginData::class.java, context
        )
    }

    // 重置密码
    suspend fun resetPassword(
            mobile:String,
            smsCode: String,
            password:String,
            confirmPwd:String,
            context: Context
            ):SimpleData<JsonObject>{
        // The body is built by hand rather than from an entity. The context parameter shadows the
        // class property, so the request uses the caller's context.
        val jsonObject = JsonObject()
        jsonObject.addProperty("mobile",mobile)
        jsonObject.addProperty("smsCode",smsCode)
        jsonObject.addProperty("password",password.encode())
        jsonObject.addProperty("confirmPwd",confirmPwd.encode())
        // This is the only call that sends the stored token, and it passes true as the last
        // argument.
        return rxHttpPostJsonObject(
                "https://api.example/user/compApp/v1/reorganizationPwd",
                jsonObject,
                preferences.getToken(),
                context,
                true
        )
    }

}
