/*
 * Uploads one local file to an object storage bucket and passes the upload details to a callback.
 * init stores a new OBSUtil as the shared instance, builds its ObsClient from obsData, and then
 * uploads on a new thread.
 */
package com.company.transport.util

import android.content.Context
import com.company.core.util.MD5Util
import com.company.transport.entity.OBSData
import com.google.gson.JsonObject
import com.obs.services.ObsClient
import com.obs.services.model.PutObjectResult
import java.io.FileInputStream
import kotlin.concurrent.thread

class OBSUtil(val context: Context) {

    internal var obsClient: ObsClient? = null

    companion object{

        /**
         * Set by init and replaced on each call; reading it before any init throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var instance: OBSUtil
        fun init(context: Context, obsData: OBSData, onSuccess: (JsonObject) -> Unit) {

            val uploadUtil = OBSUtil(context)
            instance = uploadUtil
            uploadUtil.obsClient = ObsClient(obsData.accessKeyId, obsData.accessKeySecret, obsData.endpoint)

            // Upload on a background thread; the file's MD5 is used as the object key
            thread {
                val uploadInputStream = FileInputStream(obsData.uploadFilePath)
                val MD5String = MD5Util.getMD5(obsData.uploadFilePath)
                val putObjectResult: PutObjectResult? = uploadUtil.obsClient?.putObject(obsData.bucketName, MD5String, uploadInputStream)
                // Holds the extension with its dot: "/data/img/a.b.jpg" gives ".jpg", and
                // "/data/img/photo" gives an empty string.
                val mimeType = obsData.uploadFilePath.substringAfterLast("/").let { name -> if (name.contains(".")) "." + name.substringAfterLast(".") else "" }
                val requestData = JsonObject().apply {
                    addProperty("bucket", obsData.bucketName)
                    addProperty("object", MD5String)
                    addProperty("mimeType", mimeType)
                    addProperty("objectAcl", 1)
                }
                // onSuccess runs on the upload thread, and only when the status code is 200.
                if (putObjectResult?.statusCode == 200)
                    onSuccess.invoke(requestData)
            }
        }
    }
}
