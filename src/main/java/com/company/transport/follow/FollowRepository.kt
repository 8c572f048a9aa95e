/*
 * Fetches the followed goods list and the followed transport list from paged GET endpoints,
 * sending the token kept in preferences with each request. The preference helper is created on
 * first use and shared by both methods, which return the ArrayData result unchanged.
 */
package com.company.transport.follow

import android.content.Context
import com.company.core.base.ArrayData
import com.company.core.base.rxHttpGetList
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.entity.Product
import com.company.transport.entity.Transport

class FollowRepository(private val context: Context) {
    //偏好工具
    private val preferences: SharedPreferencesUtils by lazy {  SharedPreferencesUtils(context)}
    //获取关注货源列表
    suspend fun getProductList(page: Int, pageSize: Int): ArrayData<List<Product>> {
        // page and pageSize are put into the query as given, with no range check.
        return rxHttpGetList("https://api.example/product/compApp/v1/contracts/follow?page=${page}&pageSize=${pageSize}", preferences.token, Product::class.java, context)
    }
    //获取关注运力列表
    suspend fun getFreightList(page: Int, pageSize: Int): ArrayData<List<Transport>> {
        return rxHttpGetList("https://api.example/transport/compApp/v1/contracts/follow?page=${page}&pageSize=${pageSize}", preferences.token, Transport::class.java, context)
    }
}
