/*
 * Wraps the HTTP calls that manage a company's users: listing and searching members, inviting and
 * removing them, reading and saving their relation and roles, and binding vehicles and reading
 * transport plans. Each suspend method builds a URL and sometimes a JSON body, then sends the
 * token from the lazily created preferences. Some methods await RxHttp directly and return the
 * success part of the SimpleResultData. The others pass a Context to the shared rxHttp helpers,
 * several with openLoading = true. The company id and token are read from preferences when each
 * request is built, so they must already be stored before any call.
 */
package com.company.transport.user

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.company.core.base.SimpleData
import com.company.core.base.SimpleResultData
import com.company.core.base.rxHttpDelete
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostJsonArray
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.rxHttpPut
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.transport.entity.toJsonObject
import com.company.transport.entity.toJsonString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import rxhttp.RxHttp
import rxhttp.await

class UserRepository(
    val context: Context
) {
    /**
     * Created on first use, so building the repository does not touch preferences until a request
     * needs the token or company id.
     */
    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     * Fetches the role list for the current company and logs the full response before returning
     * its success part.
     */
    suspend fun getDutuies(): SimpleData<JsonArray> {
        val data =
            RxHttp.get("https://service.example/company/companyUser/companyRole/${preferences.companyId}")
                .addHeader(
                    "jiujiutoken",
                    preferences.token
                )
                .await<SimpleResultData<JsonArray>>()
        log("getDutuies====${data.toJsonString()}")
        return data.success
    }

    /**
     * The mobile number goes into the path unencoded, and a null argument becomes the text "null"
     * through the string template.
     */
    suspend fun getUsers(mobile: String?): SimpleData<UserEntity> {
        return RxHttp.get("https://service.example/company/compApp/v1/companyUser/userBymobile/${mobile}")
            .addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<UserEntity>>().success
    }

    /**
     * Builds the paging query from the current search state. Only non-default filters are
     * appended: for example, name "Li", relation 0 and an empty jobList yield only the base query
     * plus "&name=Li".
     */
    suspend fun getList(
        page: Int,
        pageSize: Int,
        searchEntity: MutableLiveData<SearchEntity>
    ): SimpleData<JsonArray> {
        var path =
            "https://service.example/company/compApp/v1/companyUser/page?pageSize=$pageSize&page=$page&companyId=${preferences.companyId}"
        log("searchEntity===${searchEntity.value.toJsonString()}")
        // Both searchEntity.value and its name must be non-null here, or the `!!` throws
        // NullPointerException before any request is sent. The name is percent-encoded through
        // Uri.encode.
        if (searchEntity.value?.name!!.isNotEmpty()) {
            path += "&name=${Uri.encode(searchEntity.value?.name)}"
        }

        // A relation of 0 means no relation filter, so the parameter is added only for other
        // values.
        if (searchEntity.value?.relation == 0) {
        } else {
            path += "&relation=${searchEntity.value?.relation}"
        }

        if (searchEntity.value?.jobList!!.isNotEmpty()) {
            // jobList is appended through its string form without encoding.
            path += "&jobList=${searchEntity.value?.jobList}"
        }

        val data = RxHttp.get(path)
            .addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonArray>>()
        log("data=====${data.toJsonString()}")
        return data.success
    }

    suspend fun invitationUser(entity: InvitationEntity): SimpleData<JsonObject> {
        return rxHttpPostJsonObject(
            "https://service.example/company/compApp/v1/companyUser/add/push",
            entity.toJsonObject(),
            preferences.token, context
        )
    }

    /**
     * This overload and the next differ only in the type of the first parameter, Long? here and
     * String? there. A call with a literal null as the first argument is therefore ambiguous.
     */
    suspend fun getTransportPlan(
        userId: Long?,
        date: String?
    ): SimpleData<JsonObject> {
        val path = "https://service.example/transportation/compApp/v1/transportSchedule/$userId/${date}"
        log(path)
        return RxHttp.get(path)
            .addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonObject>>().success
    }

    suspend fun getTransportPlan(mark: String?, date: String?): SimpleData<JsonObject> {
        return RxHttp.get("https://service.example/transportation/compApp/v1/transportScheduleTruck/$mark/${date}")
            .addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonObject>>().success
    }

    suspend fun getUserInfo(userId: Long?): SimpleData<JsonObject> {
        return RxHttp.get("https://service.example/user/compApp/v1/userInfo/$userId/2/${preferences.companyId}")
            .addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonObject>>().success
    }

    /**
     * Uses the context argument, which shadows the repository's own context, and asks the delete
     * helper to show loading.
     */
    suspend fun removeUser(userId: Long?, context: Context): SimpleData<JsonObject> {
        return rxHttpDelete(
            "https://service.example/company/compApp/v1/companyUser/delete/${preferences.companyId}/${userId}",
            preferences.token, context, openLoading = true
        )
    }

    /**
     * Sends the paging values and the user id as a JSON body, and expects an array back.
     */
    suspend fun searchList(
        userId: Long,
        page: Int,
        pageSize: Int
    ): SimpleData<JsonArray> {
        val tmpData = JsonObject()
        tmpData.addProperty("page", page)
        tmpData.addProperty("pageSize", pageSize)
        tmpData.addProperty("userId", userId)
        return rxHttpPostJsonArray(
            "https://service.example/transportation/compApp/v1/mount/query/page",
            tmpData,
            preferences.token,
            context, openLoading = true
        )
    }

    /**
     * Unlike removeUser, this delete carries a JSON body holding the transport and user ids.
     */
    suspend fun removeCar(userId: Long?, transportId: Long?, context: Context): SimpleData<JsonObject> {
        val tmpData = JsonObject()
        tmpData.addProperty("transportId", transportId)
        tmpData.addProperty("userId", userId)
        return rxHttpDelete(
            "https://service.example/transportation/compApp/v1/user/delete",
            tmpData,
            preferences.token, context
        )
    }

    suspend fun bindCar(userId: Long?, transportId: Long?, context: Context): SimpleData<JsonObject> {
        val tmpData = JsonObject()
        tmpData.addProperty("transportId", transportId)
        tmpData.addProperty("userId", userId)
        // The type depends on the stored company state: a state of 3 or more sends 2 and anything
        // lower sends 1. For example, state 2 gives 1.
        tmpData.addProperty("subordinateType", if (preferences.companyState >= 3) 2 else 1)
        return rxHttpPostJsonObject(
            "https://service.example/transportation/compApp/v1/user/add",
            tmpData,
            preferences.token, context
        )
    }

    suspend fun setDefaultCar(
        userId: Long?,
        transportId: Long?,
        context: Context
    ): SimpleData<JsonObject> {
        val tmpData = JsonObject()
        tmpData.addProperty("transportId", transportId)
        tmpData.addProperty("userId", userId)
        // Always sends subordinateType 2, whatever the company state, and uses PUT with loading
        // shown.
        tmpData.addProperty("subordinateType", 2)
        return rxHttpPut(
            "https://service.example/transportation/compApp/v1/user/update",
            tmpData,
            preferences.token, context, openLoading = true
        )
    }

    /**
     * Reads one member's company record from the current company id and the user id.
     */
    suspend fun getRelationShip(userId: Long?, context: Context): SimpleData<JsonObject> {

        return rxHttpGetJsonObject(
            "https://service.example/company/compApp/v1/companyUser/info/${preferences.companyId}/${userId}",
            preferences.token, context, openLoading = true
        )
    }

    suspend fun saveRelationShip(
        id: Long,
        userId: Long?,
        relation: Int,
        roleVos: List<Int>,
        context: Context
    ): SimpleData<JsonObject> {
        val array = JsonArray()
        // The loop variable shadows the id parameter only inside the loop. The "id" property added
        // below therefore still holds the function argument, not a role id.
        for (id in roleVos) {
            array.add(id)
        }
        val tmpData = JsonObject()
        tmpData.addProperty("id", id)
        tmpData.addProperty("relation", relation)
        tmpData.addProperty("userId", userId)
        // The company id comes from preferences rather than from the caller, so the update always
        // targets the stored company.
        tmpData.addProperty("companyId", preferences.companyId)
        tmpData.add("roleVos", array)
        log("entity====${tmpData.toJsonString()}")
        return rxHttpPut(
            "https://service.example/company/compApp/v1/companyUser/update",
            tmpData,
            preferences.token, context, openLoading = true
        )
    }
}
