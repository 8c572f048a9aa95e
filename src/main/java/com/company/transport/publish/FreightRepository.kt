/*
 * Sends the freight app's HTTP requests, each authorized with the token stored in
 * SharedPreferencesUtils. The suspend functions return SimpleData wrapping a JsonObject and pass
 * the token through as it is, possibly null. save and publish instead post the order JSON with a
 * callback that receives a code and a message. Those two require a token and throw
 * NullPointerException when none is stored.
 */
package com.company.transport.publish

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonObject

class FreightRepository(val context: Context) {
    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     * Requests one page of fleets with fixed filters platformState 0 and numFilter 1; page and
     * pageSize are sent as given.
     */
    suspend fun getFleets(page: Int, pageSize: Int): SimpleData<JsonObject> {
        return rxHttpPostJsonObject(
            "https://api.freight.example/company/compApp/v1/team/list/page/companyType",
            JsonObject().apply {
                addProperty("platformState", 0)
                addProperty("numFilter", 1)
                addProperty("pageSize", pageSize)
                addProperty("page", page)
            },
            preferences.token,
            context
        )
    }

    /**
     * The team id, page and page size are placed in the URL path, with a fixed 0 segment between
     * them.
     */
    suspend fun getCompanyDriver(teamId: Long, page: Int, pageSize: Int): SimpleData<JsonObject> {
        return rxHttpGetJsonObject(
            "https://api.freight.example/company/compApp/v1/team/info/${teamId}/0/${page}/${pageSize}",
            preferences.token,
            context
        )
    }

    /**
     * Both save and publish post the same entity and differ only in the endpoint; publish uses the
     * issue path.
     */
    fun save(entity: JsonObject, callback: (Int, String) -> Unit) {
        post(
            "https://api.freight.example/transport/compApp/v1/transportCapacity",
            entity,
            preferences.token!!,
            callback
        )
    }

    fun publish(entity: JsonObject, callback: (Int, String) -> Unit) {
        post(
            "https://api.freight.example/transport/compApp/v1/transportCapacity/issue",
            entity,
            preferences.token!!,
            callback
        )
    }

    /**
     * Fetches one capacity order, with serialNumber inserted into the URL path as given.
     */
    suspend fun getDetail(serialNumber: String): SimpleData<JsonObject> = rxHttpGetJsonObject(
        "https://api.freight.example/transport/compApp/v1/transportCapacity/${serialNumber}",
        preferences.token,
        context
    )

    /**
     * Posts the five parameters as a JSON body under keys of the same names; all are strings
     * except trainNumber.
     */
    suspend fun dataResult(
        yuanChe: String,
        mileage: String,
        bespokePercent: String,
        breakPercent: String,
        trainNumber : Int
    ): SimpleData<JsonObject> {
        return rxHttpPostJsonObject(
            "https://api.freight.example/transport/compApp/v1/dataResult",
            JsonObject().apply {
                addProperty("yuanChe", yuanChe)
                addProperty("mileage", mileage)
                addProperty("bespokePercent", bespokePercent)
                addProperty("breakPercent", breakPercent)
                addProperty("trainNumber", trainNumber)
            },
            preferences.token,
            context
        )
    }
}
