/*
 * Wraps the product endpoints used when publishing a source: a temporary save, a contract save, a
 * batch issue, a detail read, a paged list, a price calculation and a dictionary read. The write
 * methods take callbacks and go through post or postGetMessage. The read methods are suspend
 * functions that go through the rxHttp helpers, which also receive the Context. Every request
 * reads the token from the lazily created preferences wrapper, and some also read the company id,
 * so both must be stored before these methods are called.
 */
package com.company.transport.publish

import android.content.Context
import com.company.core.base.post
import com.company.core.base.postGetMessage
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.SimpleData
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class SourceRepository(val context: Context) {
    /**
     * This is created on first use, so constructing the repository does not touch preferences.
     */
    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     * The write methods use token!!, so calling one with no stored token throws a
     * NullPointerException before any request is made. The step value is appended to the query
     * unchanged.
     */
    fun save(entity: JsonArray, step: Int, callback: (code: Int) -> Unit) =
        post(
            "https://api.freight.example/product/compApp/v1/saveTemporaryProduct?step=$step",
            entity,
            preferences.token!!,
            callback
        )

    /**
     * This sends the same kind of array body as save, but postGetMessage's callback also carries a
     * message. operationType is fixed at 1, and the company id comes from preferences.
     */
    fun realSave(entity: JsonArray, callback: (code: Int, message: String) -> Unit) =
        postGetMessage(
            "https://api.freight.example/product/compApp/v1/contract?operationType=1&companyId=${preferences.companyId}",
            entity,
            preferences.token!!,
            callback
        )

    /**
     * The whole array is issued in one batch request for the stored company id.
     */
    fun publish(entity: JsonArray, callback: (code: Int, message: String) -> Unit) =
        post(
            "https://api.freight.example/product/compApp/v1/contracts/products/batchIssue?companyId=${preferences.companyId}",
            entity,
            preferences.token!!,
            callback
        )

    /**
     * Unlike the write methods, the read methods pass the nullable token straight to the helper
     * instead of asserting it.
     */
    suspend fun getTemporaryProduct() =
        rxHttpGetJsonObject(
            "https://api.freight.example/product/compApp/v1/getTemporaryProduct",
            preferences.token,
            context
        )

    /**
     * Both identifiers are interpolated into the query string.
     */
    suspend fun getDetail(serialNumber: String, psn: String) =
        rxHttpGetJsonObject(
            "https://api.freight.example/product/compApp/v1/contract/detail?serialNumber=$serialNumber&psn=$psn",
            preferences.token,
            context
        )

    /**
     * contractAttribute is fixed at 2, so only that kind of contract is paged.
     */
    suspend fun getSourceList(page: Int, pageSize: Int) =
        rxHttpGetJsonObject(
            "https://api.freight.example/product/compApp/v1/contracts/page?contractAttribute=2&page=$page&pageSize=$pageSize",
            preferences.token,
            context
        )

    /**
     * Builds the JSON body field by field and returns the awaited POST result. For example, with
     * bespokePercent "10" and breakPercent "", the body contains bespokePercent and omits
     * breakPercent entirely.
     */
    suspend fun dataResult(
        linePrice: String,
        num: String,
        trainNumber: String,
        bespokePercent: String,
        breakPercent: String,
        issueWay: Int,
        unit: Int,
        bespokeCash: String,
        breakCash: String,
        bespokeType: String,
        breakType: String
    ): SimpleData<JsonObject> {
        val entity = JsonObject().apply {
            addProperty("linePrice", linePrice)
            addProperty("num", num)
            addProperty("trainNumber", trainNumber)
            // The four percent and cash fields are optional, so an empty string is left out of the
            // body instead of being sent. The two type fields are always sent, even when they are
            // empty.
            if (bespokePercent.isNotEmpty()) {
                addProperty("bespokePercent", bespokePercent)
            }
            if (breakPercent.isNotEmpty()) {
                addProperty("breakPercent", breakPercent)
            }
            if (bespokeCash.isNotEmpty()) {
                addProperty("bespokeCash", bespokeCash)
            }
            if (breakCash.isNotEmpty()) {
                addProperty("breakCash", breakCash)
            }
            addProperty("issueWay", issueWay)
            addProperty("unit", unit)
            addProperty("bespokeType", bespokeType)
            addProperty("breakType", breakType)
        }
        return rxHttpPostJsonObject(
            "https://api.freight.example/product/compApp/v1/dataResult",
            entity,
            preferences.token,
            context
        )
    }

    /**
     * The dictionary items come back as a JSON array, not as an object.
     */
    suspend fun getRoundDown() =
        rxHttpGetJsonArray(
            "https://api.freight.example/datacenter/dictionary/009/items",
            preferences.token,
            context
        )
}
