/*
 * Wraps the app's HTTP endpoints in suspend functions that send the token cached in
 * SharedPreferencesUtils and return the core SimpleData or ArrayData wrappers, which MineViewModel
 * passes to launchObject. Most calls go through the rxHttpGet and rxHttpPost helpers, which take
 * the URL, token, entity class and context. updateUserHeader instead builds an RxHttp PUT itself
 * and unwraps the result. The list endpoints take page and pageSize in the query string and
 * address filters in a JSON body.
 */
package com.company.transport.home

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.company.core.base.ArrayData
import com.company.core.base.SimpleData
import com.company.core.base.SimpleResultData
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpGetList
import com.company.core.base.rxHttpGetObject
import com.company.core.base.rxHttpPostList
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.transport.entity.OrderNotifications
import com.company.transport.entity.Product
import com.company.transport.entity.Transport
import com.company.transport.entity.UserData
import com.company.transport.entity.WorkCount
import com.google.gson.JsonObject
import rxhttp.RxHttp
import rxhttp.await
import rxhttp.wrapper.parse.SimpleParser

class HomeWanRepository(val context: Context) {


    /**
     * Built on first use, then shared by every request made through this instance.
     */
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }

    /**
     * 用户信息
     */
    suspend fun getUserInfo(): SimpleData<UserData> {
        return rxHttpGetObject(
            "https://api.transport.example/user/compApp/v1/info",
            preferences.token,
            UserData::class.java,
            context
        )
    }

    /**
     * 更新用户头像
     */
    suspend fun updateUserHeader(headPortrait: String?): SimpleData<UserData> {

        // The avatar value travels in the URL path, and the PUT body carries no JSON fields.
        val url = "https://api.transport.example/user/compApp/v1/update/$headPortrait"

        log(url)
        // Unlike the helper-based calls, the token header is set here by hand as jiujiutoken. The
        // response is parsed into SimpleResultData, whose success part is returned.
        val result = RxHttp.putJson(url)
            .addHeader("jiujiutoken", preferences.token)
            .await(
                object : SimpleParser<SimpleResultData<UserData>>() {}
            )
        log(result)
        return result.success
    }

    /**
     * 获取代运货物
     */
    suspend fun getProducts(
        page: Int,
        pageSize: Int,
        loadAddress: String? = "",
        unloadAddress: String? = ""
    ): ArrayData<List<Product>> {
        // A null or an empty address is sent as an empty string, so the body always contains both
        // keys. For example, getProducts(1, 20) posts loadAddress "" and unloadAddress "".
        return rxHttpPostList(
            "https://api.transport.example/product/compApp/v1/hall/contracts/products?page=$page&pageSize=${pageSize}",
            JsonObject().apply {
                addProperty("loadAddress", if (loadAddress.isNullOrEmpty()) "" else loadAddress)
                addProperty("unloadAddress", if (unloadAddress.isNullOrEmpty()) "" else unloadAddress)
            },
            preferences.token,
            Product::class.java,
            context
        )
    }

    /**
     * 获取代运车辆
     */
    suspend fun getTransports(
        page: Int,
        pageSize: Int,
        loadAddress: String? = "",
        unloadAddress: String? = ""
    ): ArrayData<List<Transport>> {
        // Same request shape and filter handling as getProducts, aimed at the transport capacity
        // endpoint.
        return rxHttpPostList(
            "https://api.transport.example/transport/compApp/v1/hall/contracts/transportCapacity?page=$page&pageSize=${pageSize}",
            JsonObject().apply {
                addProperty("loadAddress", if (loadAddress.isNullOrEmpty()) "" else loadAddress)
                addProperty("unloadAddress", if (unloadAddress.isNullOrEmpty()) "" else unloadAddress)
            },
            preferences.token,
            Transport::class.java,
            context
        )
    }

    /**
     * 撮合消息
     */
    suspend fun getOrderNotifications(): ArrayData<List<OrderNotifications>> {
        // Fixed to the first page of 10 entries, because the method exposes no paging parameters.
        return rxHttpGetList(
            "https://api.transport.example/bus/compApp/v1/remind/orderNotifications?page=1&pageSize=10",
            preferences.token,
            OrderNotifications::class.java,
            context
        )
    }

    /**
     * 办运总数
     */
    suspend fun getWorkCount(): SimpleData<WorkCount> {
        // Without a token no request is made. A success with code 200, an empty message and
        // WorkCount(0, 0, 0) is returned, so callers get zeros instead of an error.
        if (preferences.token.isNullOrEmpty()) {
            return SimpleData(200, "", WorkCount(0, 0, 0))
        }
        return rxHttpGetObject(
            "https://api.transport.example/product/compApp/v1/home/data",
            preferences.token,
            WorkCount::class.java,
            context
        )
    }

    /**
     * 获取版本信息
     * appType android
     * appName 明天运企业端
     */
    suspend fun getVersion(): SimpleData<JsonObject> {

        val packageManager: PackageManager = context.packageManager
        // The versionName from this app's own package info is sent as appVersion next to the fixed
        // appType and appName query values.
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val versionName = packageInfo.versionName

        return rxHttpGetJsonObject(
            "https://api.transport.example/datacenter/app/version?appType=android&appName=明天运企业端&appVersion=${versionName}",
            preferences.token,
            context
        )
    }


    /**
     * Returns the shareInfo dictionary item as a raw JsonObject, so the caller picks out the
     * fields it needs.
     */
    suspend fun shareInfo(): SimpleData<JsonObject> {
        return rxHttpGetJsonObject(
            "https://api.transport.example/datacenter/business/compApp/v1/dictionary/item/shareInfo",
            preferences.token,
            context
        )
    }

}
