/*
 * Asks the version endpoint about this installed build. The package's versionName goes into the
 * query string, and the token kept by SharedPreferencesUtils is sent with the request.
 */
package com.company.transport.launch

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.util.SharedPreferencesUtils
import com.google.gson.JsonObject

class LaunchRepository(val context: Context) {
    /**
     * Created lazily, so SharedPreferencesUtils is first built on the first getVersion call.
     */
    private val preferences by lazy {
        SharedPreferencesUtils(context)
    }

    suspend fun getVersion(): SimpleData<JsonObject> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return rxHttpGetJsonObject(
            "https://api.transport.example/datacenter/app/version?appType=android&appName=明天运企业端&appVersion=${packageInfo.versionName}",
            preferences.token,
            context
        )
    }
}
