/*
 * Builds the JSON bodies for the invite screen's two requests: a paged list of the user's cars,
 * and the answer to an invitation. Both requests are posted with the token from the stored
 * preferences, and the answer also takes the company and user ids from there.
 */
package com.company.transport.message

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.formatToJsonArray
import com.google.gson.JsonObject

class BusinessInviteRepository(val context: Context) {
    /**
     * Created on first use and then reused by both requests.
     */
    private val preferences by lazy {
        SharedPreferencesUtils(context)
    }

    suspend fun getCarList(page: Int, pageSize: Int): SimpleData<JsonObject> {
        val request: JsonObject = JsonObject().apply {
            this.addProperty("page", page)
            this.addProperty("pageSize", pageSize)
        }
        // Page and page size are sent as given, with no range check here.
        return rxHttpPostJsonObject("https://api.transport.example/transportation/compApp/v1/query/personal/page", request, preferences.getToken(), context)
    }

    suspend fun confirm(state: Int, relation: Int, carIds: String, roleVos: String, companyInviteId: Long): SimpleData<JsonObject> {
        // The state ends the path, so state 1 posts to confirm/1 and state 2 posts to confirm/2.
        val url = "https://api.transport.example/company/compApp/v1/companyUser/add/confirm/".plus(state)
        val request: JsonObject = JsonObject().apply {
            this.addProperty("companyId", preferences.companyId)
            this.addProperty("userId", preferences.userId)
            this.addProperty("relation", relation)
            this.addProperty("companyInviteId", companyInviteId)

            // Comma-joined strings from BusinessInviteActivity.send are split on commas back into
            // JSON arrays.
            this.add("roleVos", roleVos.formatToJsonArray(","))
            this.add("transportationIds", carIds.formatToJsonArray(","))
        }
        // Unlike getCarList, this call passes an extra true flag to rxHttpPostJsonObject.
        return rxHttpPostJsonObject(url, request, preferences.getToken(), context, true)
    }


}
