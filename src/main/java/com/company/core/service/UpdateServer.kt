/*
 * Runs an update download as a started Service. The app starts it with the JSON string extra
 * "data"; it reads url from that JSON and saves the file under filesDir/transport/transport.apk.
 * Each progress tick goes out as an ACTION_PROGRESS broadcast for UpdateReceiver. On both success
 * and failure the service stops itself.
 */
package com.company.core.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.company.core.util.getString
import com.company.transport.util.getInstallAppIntent
import com.cwy.retrofitdownloadlib.http.DownloadHelper
import com.cwy.retrofitdownloadlib.http.FileDownloadCallback
import com.google.gson.JsonParser
import java.io.File

/**
 * Downloads the update named by the extra `data` (the version JSON: `url`, `forceUpdate`, …),
 * broadcasts the progress, and opens the installer when the file is complete.
 */
class UpdateServer : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = intent?.getStringExtra("data")
        // A null or empty extra has nothing to download, so the service stops at once.
        if (data.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val url = JsonParser.parseString(data).asJsonObject.getString("url")
        val dir = File(filesDir, "transport").absolutePath
        DownloadHelper.getInstance().downloadFile(url, dir, "transport.apk", object : FileDownloadCallback<File?>() {
            override fun onDownLoadSuccess(t: File?) {
                // When getInstallAppIntent returns null, no installer opens, but the service still
                // stops.
                getInstallAppIntent(this@UpdateServer, t)?.let { startActivity(it) }
                stopSelf()
            }

            override fun onDownLoadFail(e: Throwable) {
                stopSelf()
            }

            override fun onProgress(progress: Int, total: Int) {
                // setPackage restricts delivery to this app's own receivers.
                sendBroadcast(Intent(ACTION_PROGRESS).setPackage(packageName).putExtra(EXTRA_PROGRESS, progress))
            }
        })
        // START_NOT_STICKY: if the process is killed mid-download, the system does not restart the
        // service.
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_PROGRESS = "com.company.transport.UPDATE_PROGRESS"
        const val EXTRA_PROGRESS = "progress"
    }
}
