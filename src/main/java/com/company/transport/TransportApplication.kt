/*
 * Application class that publishes itself through instance and sets up push, storage, HTTP and
 * activity tracking.
 */
package com.company.transport

import android.app.Application
import android.os.Handler
import cn.jpush.android.api.JPushInterface
import com.company.common.helper.ActivityHelper
import com.company.transport.util.isMainProcess
import com.cwy.retrofitdownloadlib.http.HttpMethods
import com.tencent.mmkv.MMKV

class TransportApplication : Application() {
    var handler: Handler = Handler()

    override fun onCreate() {
        super.onCreate()
        instance = this
        JPushInterface.setDebugMode(true)
        // Push setup runs in every process, while the block below runs only in the main process.
        JPushInterface.init(this)
        if (isMainProcess(this)) {

            MMKV.initialize(this)
            HttpMethods.getInstance().init()
            ActivityHelper.init(this)
        }

    }

    companion object {
        /**
         * Assigned in onCreate, so reading it earlier throws.
         */
        lateinit var instance: TransportApplication
    }
}
