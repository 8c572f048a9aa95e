/*
 * Fetches object-storage details and per-id metadata with authenticated GET calls, and posts
 * upload callbacks through the shared post helper. Each call reads the stored token from the
 * lazily created preferences wrapper and either sends it in the jiujiutoken header or passes it to
 * rxHttpPostObject.
 */
package com.company.transport.util

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.SimpleResultData
import com.company.core.base.rxHttpPostObject
import com.company.core.util.SharedPreferencesUtils
import com.company.core.util.log
import com.company.transport.entity.OBSData
import com.google.gson.JsonObject
import rxhttp.RxHttp
import rxhttp.await

 class ObsRepository(val context: Context) {

     private val preferences: SharedPreferencesUtils by lazy { SharedPreferencesUtils(context) }

     suspend fun obs(): SimpleData<OBSData> {
         val url = "https://api.transport.example/datacenter/oss/info"
         log(url)
         // await parses the body as SimpleResultData for the given type argument, and the call
         // returns that object's success value.
         return RxHttp.get(url)
                 .addHeader("jiujiutoken", preferences.token)
                 .await<SimpleResultData<OBSData>>()
                 .success
     }

     suspend fun metadata(id: String): SimpleData<String> {
         val url = "https://api.transport.example/datacenter/oss/metadata/$id"
         return RxHttp.get(url)
                 .addHeader("jiujiutoken", preferences.token)
                 .await<SimpleResultData<String>>()
                 .success
     }

     suspend fun obsCallBack(jsons: JsonObject): SimpleData<obsData> {
         log(jsons)
         // The reply is read into obsData, the class passed as the fourth argument.
         return rxHttpPostObject("https://api.transport.example/datacenter/oss/callback?jiujiutoken",
                 jsons, preferences.token, obsData::class.java, context)
     }
}
