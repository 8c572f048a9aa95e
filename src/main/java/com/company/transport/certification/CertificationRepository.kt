/*
 * Calls three license-info endpoints: fetch the current info, add new info, and update existing
 * info. Each call passes the stored token and the context to a shared HTTP helper and returns its
 * SimpleData result.
 */
package com.company.transport.certification

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetObject
import com.company.core.base.rxHttpPostJsonObject
import com.company.core.base.rxHttpPut
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.entity.LicenseInfoData
import com.company.transport.entity.toJsonObject
import com.google.gson.JsonObject

class CertificationRepository(val context: Context) {

    /**
     * Built on first use, so constructing the repository does not touch preferences.
     */
    private val preferences by lazy {
        SharedPreferencesUtils(context)
    }

    suspend fun getLicenseInfo(): SimpleData<LicenseInfoData> {
        val url = "https://api.transport.example/user/compApp/v1/licenseInfo"
        return rxHttpGetObject(url, preferences.token, LicenseInfoData::class.java, context)
    }

    suspend fun setLicenseInfo(entity: LicenseInfoEntity): SimpleData<JsonObject> {
        val url = "https://api.transport.example/datacenter/compApp/v1/add"
        return rxHttpPostJsonObject(url, entity.toJsonObject(), preferences.token, context)
    }

    /**
     * Sends the same JSON body as setLicenseInfo but with PUT to the update path; the caller
     * decides whether a record is added or updated.
     */
    suspend fun updateLicenseInfo(entity: LicenseInfoEntity): SimpleData<JsonObject> {
        val url = "https://api.transport.example/datacenter/compApp/v1/update"
        return rxHttpPut(url, entity.toJsonObject(), preferences.token, context)
    }
}
