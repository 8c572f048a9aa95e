/*
 * Wraps the fleet backend's vehicle endpoints as suspend calls, and each call sends the stored
 * token in the "jiujiutoken" header. The three dictionary lookups call RxHttp GET directly and
 * return the success part of the parsed wrapper. The list, detail, save, update and delete calls
 * build a JsonObject body and hand it, with the token and context, to the shared rxHttp helpers.
 * The token and company id are read from preferences on each call, not cached here.
 */
package com.company.transport.car

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.company.core.base.SimpleData
import com.company.core.base.SimpleResultData
import com.company.core.base.rxHttpDelete
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.rxHttpPut
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import rxhttp.RxHttp
import rxhttp.await

/**
 * The Context is used only to build the preferences helper and to pass on to the shared request
 * helpers.
 */
class CarRepository(val context: Context) {
    private val preferences by lazy { SharedPreferencesUtils(context) }

    //车辆用途
    suspend fun getCategory(): SimpleData<JsonObject> {
        val url = "https://api.fleet.example/datacenter/business/v1/dictionary/item/transport/category/release"
        val response = RxHttp.get(url).addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonObject>>()
        // The wrapper's success member is returned as is, and nothing here checks or maps an error
        // response.
        return response.success
    }

    //车辆类型
    suspend fun getType(): SimpleData<JsonArray> {
        val url = "https://api.fleet.example/datacenter/dictionary/001/items"
        val response = RxHttp.get(url).addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonArray>>()
        return response.success
    }

    //特种设备
    suspend fun getSpecial(): SimpleData<JsonArray> {
        val url = "https://api.fleet.example/datacenter/dictionary/003/items"
        val response = RxHttp.get(url).addHeader("jiujiutoken", preferences.token)
            .await<SimpleResultData<JsonArray>>()
        return response.success
    }

    //获取车辆列表
    suspend fun getList(page: Int, pageSize: Int, searchEntity: MutableLiveData<CarSearchEntity>): SimpleData<JsonObject> {
        val parameter = JsonObject().apply {
            addProperty("page", page)
            addProperty("pageSize", pageSize)
            addProperty("company_user_id",preferences.companyId)
            // Filters are sent only when set: a relation or licenseStatus of zero or below is left
            // out, as is an empty mark. The LiveData must hold a value, or the !! throws.
            if (searchEntity.value!!.relation>0) {
                addProperty("relation", searchEntity.value!!.relation)
            }
            if (searchEntity.value!!.licenseStatus>0) {
                addProperty("licenseStatus", searchEntity.value!!.licenseStatus)
            }
            if (searchEntity.value!!.mark.isNotEmpty()) {
                addProperty("mark", searchEntity.value!!.mark)
            }
        }
        val url = "https://api.fleet.example/transportation/compApp/v1/query/page"
        return rxHttpPostJsonObject(url, parameter, preferences.token, context)
    }

    //获取车辆信息
    suspend fun getCarInfo(id: Long): SimpleData<JsonObject> {
        val params = JsonObject().apply { addProperty("transportationId", id) }
        val url = "https://api.fleet.example/transportation/compApp/v1/one"
        return rxHttpPostJsonObject(url, params, preferences.token, context)
    }

    //更新车辆信息
    suspend fun updateCarInfo(transportation: JsonObject, licenseVos: JsonArray): SimpleData<JsonObject> {
        val params = JsonObject().apply {
            add("transportation", transportation)
            add("licenseVos", licenseVos)
        }
        val url = "https://api.fleet.example/transportation/compApp/v1/update"
        // Update and save send the same body shape; only the HTTP method and path differ.
        return rxHttpPut(url, params, preferences.token, context)
    }

    //保存车辆信息
    suspend fun saveCarInfo(transportation: JsonObject, licenseVos: JsonArray): SimpleData<JsonObject> {
        val params = JsonObject().apply {
            add("transportation", transportation)
            add("licenseVos", licenseVos)
        }
        val url = "https://api.fleet.example/transportation/compApp/v1/save"
        return rxHttpPostJsonObject(url, params, preferences.token, context)
    }

    //删除车辆信息
    suspend fun removeCar(transportationId: Long): SimpleData<JsonObject> {
        val params = JsonObject().apply {
            addProperty("transportationId",transportationId)
        }
        val url = "https://api.fleet.example/transportation/compApp/v1/delete"
        // The id travels in a JSON body passed to the delete helper, not in the URL.
        return rxHttpDelete(url, params, preferences.token, context)
    }
}
