/*
 * Wraps the team endpoints of a backend with one method per call. Each method builds a URL and,
 * where needed, a JSON body, then passes both to the shared HTTP helpers along with the stored
 * token and the context. Most methods are suspend functions that return the helper's SimpleData
 * wrapper, while addUser reports through a callback instead. The token and company id are read
 * from preferences on every call, so any change there applies to the next request.
 */
package com.company.transport.fleet

import android.content.Context
import android.net.Uri
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpDelete
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.rxHttpPut
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class FleetRepository(val context: Context) {
    /**
     * Built on first access, so constructing the repository does not touch preferences.
     */
    private val preferences by lazy { SharedPreferencesUtils(context) }
    suspend fun searchList(
        page: Int,
        pageSize: Int,
        searchKey: String = ""
    ): SimpleData<JsonObject> {
        // Paging and search values travel in the POST body, and the company id comes from
        // preferences rather than from the caller.
        return "https://backend.example/company/compApp/v1/team/list/page/enterprise".rxHttpPostJsonObject(
            JsonObject().apply {
                addProperty("searchKey", searchKey)
                addProperty("page", page)
                addProperty("pageSize", pageSize)
                addProperty("companyId", preferences.companyId)
            },
            preferences.token,
            context
        )
    }

    suspend fun addTeam(teamName: String, isVirtual: Int): SimpleData<JsonObject> =
        "https://backend.example/company/compApp/v1/team/add".rxHttpPostJsonObject(JsonObject().apply {
            addProperty("teamName", teamName)
            addProperty("isVirtual", isVirtual)
        }, preferences.token, context)

    suspend fun getTeamInfo(
        page: Int,
        pageSize: Int,
        teamId: Long
    ): SimpleData<JsonObject> =
        "https://backend.example/company/compApp/v1/team/info/$teamId/$page/$pageSize".rxHttpGetJsonObject(
            preferences.token,
            context
        )

    suspend fun searchTeamCarList(userId: Long, teamId: Long): SimpleData<JsonObject> =
        "https://backend.example/transportation/compApp/v1/team/user/trans".rxHttpPostJsonObject(JsonObject().apply {
            addProperty("userId", userId)
            addProperty("companyId", preferences.companyId)
            addProperty("teamId", teamId)
        }, preferences.token, context)

    suspend fun searchTeamUserList(
        page: Int,
        pageSize: Int,
        teamId: Long,
        name: String = ""
    ): SimpleData<JsonObject> =
        "https://backend.example/company/compApp/v1/team/company/user/page".rxHttpPostJsonObject(JsonObject().apply {
            addProperty("teamId", teamId)
            addProperty("name", name)
            addProperty("page", page)
            addProperty("pageSize", pageSize)
            addProperty("companyId", preferences.companyId)
        }, preferences.token, context)

    suspend fun searchUserList(
        page: Int,
        pageSize: Int,
        name: String = ""
    ): SimpleData<JsonArray> = "https://backend.example/company/compApp/v1/companyUser/page?name=${Uri.encode(name)}&page=$page&pageSize=$pageSize&companyId=${preferences.companyId}".rxHttpGetJsonArray(
        preferences.token,
        context
    )

    fun addUser(
        teamId: Long,
        userId: Long,
        transportationId: Long,
        callback: (Int, String) -> Unit
    ) {
        "https://backend.example/company/compApp/v1/team/user/add/${teamId}/${userId}/${transportationId}".post(
            JsonObject(),
            preferences.token!!,
            callback,
            context
        )
    }

    suspend fun removeUser(teamId: Long, userId: Long): SimpleData<JsonObject> =
        "https://backend.example/company/compApp/v1/team/user/del/${teamId}/${userId}".rxHttpDelete(
            preferences.token,
            context
        )

    suspend fun editName(
        teamId: Long,
        teamName: String
    ): SimpleData<JsonObject> = "https://backend.example/company/compApp/v1/team/update".rxHttpPut(JsonObject().apply {
        addProperty("teamId", teamId)
        addProperty("teamName", teamName)
    }, preferences.token, context)

    suspend fun dissolution(teamId: Long): SimpleData<JsonObject> =
        "https://backend.example/company/compApp/v1/team/delete/$teamId".rxHttpDelete(preferences.token, context)

    suspend fun updateCar(
        teamId: Long,
        userId: Long,
        transportationId: Long
    ): SimpleData<JsonObject> =
        "https://backend.example/company/compApp/v1/team/user/update/${teamId}/${userId}/${transportationId}".rxHttpPut(
            JsonObject(),
            preferences.token,
            context
        )
}
