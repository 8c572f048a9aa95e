/*
 * Builds requests for the transport backend's product and capacity endpoints and passes them to
 * the shared rxHttp and post helpers, attaching the token from SharedPreferencesUtils to every
 * call. The suspend functions return parsed SimpleData or ArrayData wrappers. The two attent
 * overloads instead fire a post and report only a status code through a callback. Paged listings
 * put page and pageSize in the query string and send their filters in a JSON body, with null
 * filters turned into empty strings.
 */
package com.company.transport.product

import android.content.Context
import com.company.core.base.ArrayData
import com.company.core.base.SimpleData
import com.company.core.base.post
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpPostList
import com.company.core.base.rxHttpPut
import com.company.core.base.rxHttpPut2
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.bean.JoinDelegationModel
import com.company.transport.entity.Product
import com.company.transport.entity.Transport
import com.google.gson.JsonArray
import com.google.gson.JsonObject

class ProductRepository(val context: Context) {

    /**
     * The preferences object is created on first use, so constructing the repository does not
     * touch preferences.
     */
    private val preferences by lazy {
        SharedPreferencesUtils(context)
    }

    suspend fun getProductCategory(): SimpleData<JsonArray> {

        val url = "https://api.transport.example/datacenter/productCategorys"
        return rxHttpGetJsonArray(url, preferences.token, context = context)
    }

    suspend fun getProductNames(categoryCode: String?): SimpleData<JsonArray> {
        // Kotlin's string template writes a null categoryCode into the path as the literal text
        // null.
        val url = "https://api.transport.example/datacenter/${categoryCode}/products"
        return rxHttpGetJsonArray(url, preferences.token, context = context)
    }

    suspend fun getProducts(
        page: Int,
        pageSize: Int,
        loadFullAddress: String? = "",
        unloadFullAddress: String? = ""
    ): ArrayData<List<Product>> {
        val url =
            "https://api.transport.example/product/compApp/v1/hall/contracts/products?page=$page&pageSize=${pageSize}"
        // Null and empty filters are both sent as an empty string. For example, loadFullAddress =
        // null yields "loadFullAddress": "" in the body.
        val params = JsonObject().apply {
            addProperty("loadFullAddress", if (loadFullAddress.isNullOrEmpty()) "" else loadFullAddress)
            addProperty("unloadFullAddress", if (unloadFullAddress.isNullOrEmpty()) "" else unloadFullAddress)
        }
        return rxHttpPostList(url, params, preferences.token, Product::class.java, context = context)
    }

    suspend fun getTransports(
        page: Int,
        pageSize: Int,
        loadFullAddress: String? = "",
        unloadFullAddress: String? = ""
    ): ArrayData<List<Transport>> {
        val url =
            "https://api.transport.example/transport/compApp/v1/hall/contracts/transportCapacity?page=$page&pageSize=${pageSize}"
        // This applies the same normalisation as getProducts, but this endpoint expects the keys
        // loadAddress and unloadAddress.
        val params = JsonObject().apply {
            addProperty("loadAddress", if (loadFullAddress.isNullOrEmpty()) "" else loadFullAddress)
            addProperty("unloadAddress", if (unloadFullAddress.isNullOrEmpty()) "" else unloadFullAddress)
        }
        return rxHttpPostList(url, params, preferences.token, Transport::class.java, context = context)
    }

    suspend fun getProductMore(serialNumber: String?, psn: String? = ""): SimpleData<JsonObject> {
        val url =
            "https://api.transport.example/product/compApp/v1/contract?serialNumber=${serialNumber}&psn=${psn}"
        return rxHttpGetJsonObject(url, preferences.token, context = context)
    }

    fun attent(serialNumber: String, isFollow: Boolean, callback: (code: Int) -> Unit) {
        // The single serial number is wrapped in a one-element serialNumbers array, so the body
        // has the same shape as the batch overload. The value of isFollow is sent as select.
        val params = JsonObject().apply {
            val array = JsonArray()
            array.add(serialNumber)
            add("serialNumbers", array)
            addProperty("event", 2)  //2:点赞
            addProperty("select", isFollow)
        }

        val url =
            "https://api.transport.example/product/compApp/v1/contracts/thumbs"
        // The !! throws NullPointerException when the token is null, whereas the suspend calls
        // pass the nullable token through unchanged.
        post(url, params, preferences.token!!, callback, context = context)
    }

    fun attent(
        serialNumbers: JsonArray,
        isFollow: Boolean,
        callback: (code: Int) -> Unit
    ) {
        // This is the batch form. Gson stores the caller's JsonArray by reference, so later
        // changes to that array also change this body.
        val params = JsonObject().apply {
            add("serialNumbers", serialNumbers)
            addProperty("event", 2)  //2:点赞
            addProperty("select", isFollow)
        }

        val url =
            "https://api.transport.example/product/compApp/v1/contracts/thumbs"
        post(url, params, preferences.token!!, callback, context = context)
    }

    suspend fun receive(
        productSerialNumber: String?, startTime: String?,
        endTime: String?
    ): SimpleData<JsonObject> {
        // Gson's addProperty stores a null argument as JSON null instead of leaving the key out,
        // so all three keys are always present.
        val params = JsonObject().apply {
            addProperty("productSerialNumber", productSerialNumber)
            addProperty("startTime", startTime)
            addProperty("endTime", endTime)
        }
        val url =
            "https://api.transport.example/product/compApp/v1/contracts/receive"
        return rxHttpPut(url, params, preferences.token, context = context)
    }

    suspend fun joinDelegation(
        trainNumber: Int, productSerialNumber: String?, startTime: String?,
        endTime: String?
    ): SimpleData<JoinDelegationModel> {
        // The body is the same as in receive plus trainNumber, and the response is parsed into
        // JoinDelegationModel instead of a raw JsonObject.
        val params = JsonObject().apply {
            addProperty("productSerialNumber", productSerialNumber)
            addProperty("startTime", startTime)
            addProperty("endTime", endTime)
            addProperty("trainNumber", trainNumber)
        }

        val url =
            "https://api.transport.example/product/compApp/v1/contracts/joinDelegation"
        return rxHttpPut2(
            url,
            params,
            preferences.token,
            JoinDelegationModel::class.java,
            context,
            true
        )
    }
}
