/*
 * Sends image data to three OCR endpoints: identity card, business licence and vehicle. Each
 * method builds a JSON body here and posts it with the stored token through rxHttpPostObject. That
 * helper reads the reply into the class passed as its fourth argument.
 */
package com.company.transport.util

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpPostObject
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.entity.BusinessLicense
import com.company.transport.entity.IDCard
import com.google.gson.JsonObject

 class OcrRepository(val context: Context) {

    private val preferences: SharedPreferencesUtils by lazy { SharedPreferencesUtils(context) }

    /**
     * side tells the server which face of the card the image shows. It is sent exactly as given,
     * so the accepted values are whatever the endpoint expects.
     */
    suspend fun idcard(imageData: String, side: String): SimpleData<IDCard> {
        val jsons = JsonObject()
        jsons.addProperty("imageData", imageData)
        jsons.addProperty("side", side)
        return rxHttpPostObject(
            "https://api.transport.example/datacenter/ocr/idCard",
            jsons, preferences.token, IDCard::class.java, context
        )
    }

    /**
     * Only the image is sent, with no side property, unlike the other two requests.
     */
    suspend fun businessLicense(imageData: String): SimpleData<BusinessLicense> {
        val jsons=JsonObject()
        jsons.addProperty("imageData", imageData)
        return rxHttpPostObject(
            "https://api.transport.example/datacenter/ocr/businessLicense",
            jsons, preferences.token, BusinessLicense::class.java, context
        )
    }

    /**
     * The reply stays a raw JsonObject, so callers must read fields out by name.
     */
    suspend fun drivercar(imageData: String, side: String): SimpleData<JsonObject> {
        val jsons=JsonObject()
        jsons.addProperty("imageData", imageData)
        jsons.addProperty("side", side)
        return rxHttpPostObject(
            "https://api.transport.example/datacenter/ocr/vehicle",
            jsons, preferences.token, JsonObject::class.java, context
        )
    }
}
