/*
 * Sends merchant-profile requests, each carrying the stored token and the Context, with the
 * company taken from preferences.companyId. createBusiness serializes a whole BusinessEntity. Both
 * updateBusiness overloads PUT to the same update endpoint: one builds the license array itself
 * from photo strings, and the other sends a caller-built object with the id added. update() uses a
 * separate endpoint and identifies the company as companyId instead of id.
 */
package com.company.transport.certification

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpGetList
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.rxHttpPut
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.entity.toJsonObject
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * 商户资料
 */
class BusinessRepository(val context: Context) {
    /**
     * Lazy, so SharedPreferencesUtils is only built when the first request reads the token or
     * companyId.
     */
    private val preferences: SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(context)
    }

    /**
     * 查询经营类型
     */
    suspend fun getBusinessInfo() =
        rxHttpGetList<BusinessTypeEntity>(
            "https://api.example/company/compApp/v1/company/type/${preferences.companyId}",
            preferences.token, context
        )

    /**
     * 创建
     */
    suspend fun createBusiness(entity: BusinessEntity) =
        rxHttpPostJsonObject(
            "https://api.example/company/compApp/v1/add",
            entity.toJsonObject(), preferences.token, context
        )

    /**
     * 查询商户资料
     */
    suspend fun getBusiness() =
        rxHttpGetJsonObject(
            "https://api.example/company/compApp/v1/info/${preferences.companyId}",
            preferences.token, context
        )

    /**
     * 更新
     */
    suspend fun updateBusiness(
        consumerServicePhone: String,
        idyyzz: String,
        iddlys: String,
        logo: String = ""
    ): SimpleData<JsonObject> {
        // Body holds id, phone, licenseVos and, if given, logo.
        val params = JsonObject()
        params.addProperty("id", preferences.companyId)
        params.addProperty("consumerServicePhone", consumerServicePhone)
        val licenseVos = JsonArray()
        // The loop makes two passes. Pass 0 always adds the "005" entry, even when idyyzz is
        // empty. Pass 1 adds the "011" entry only when iddlys is non-empty, so iddlys = "" yields
        // a one-element array.
        var flag = 0
        while (flag < 2) {
            val license = JsonObject()
            if (flag == 0) {
                license.addProperty("photos", idyyzz)
                license.addProperty("licenseType", "005")
                licenseVos.add(license)
            }
            if (flag == 1 && iddlys.isNotEmpty()) {
                license.addProperty("photos", iddlys)
                license.addProperty("licenseType", "011")
                licenseVos.add(license)
            }
            flag++
        }
        params.add("licenseVos", licenseVos)
        // An empty logo leaves the key out of the body entirely.
        if (logo.isNotEmpty()) {
            params.addProperty("logo", logo)
        }
        return rxHttpPut(
            "https://api.example/company/compApp/v1/update",
            params,
            preferences.token,
            context
        )
    }

    suspend fun updateBusiness(entity: JsonObject): SimpleData<JsonObject> {
        // Mutates the caller's object, replacing any existing "id" with companyId.
        entity.addProperty("id", preferences.companyId)
        return rxHttpPut(
            "https://api.example/company/compApp/v1/update",
            entity,
            preferences.token,
            context
        )
    }

    /**
     * 更新 - 商户 logo 或电话
     */
    suspend fun update(logo: String = "", phone: String = ""): SimpleData<JsonObject> {
        val params = JsonObject()
        params.addProperty("companyId", preferences.companyId)
        // Each field is sent only when non-empty, so calling with both defaults sends just
        // companyId.
        if (logo != "") {
            params.addProperty("logo", logo)
        }
        if (phone != "") {
            params.addProperty("phone", phone)
        }
        return rxHttpPut(
            "https://api.example/company/compApp/v1/update/logo/phone",
            params,
            preferences.token,
            context
        )
    }
}
