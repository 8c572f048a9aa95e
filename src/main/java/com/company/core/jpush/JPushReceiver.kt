package com.company.core.jpush

import android.content.Context
import android.os.Looper
import android.util.Log

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

class JPushReceiver : JPushMessageReceiver() {
    lateinit var jPushWindow: MyJpushWindow

    override fun onMessage(context: Context?, message: CustomMessage?) {
        super.onMessage(context, message)
        Log.e("jiguang",message!!.message+"----------message-----------")
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageArrived(context, message)
        FloatWindowManager.getInstance().applyOrShowFloatWindow(context)
        // The popup window needs a Looper of its own for its dismiss handler
        Thread(Runnable {
            Looper.prepare()
            val notificationTitle = message!!.notificationTitle
            val notificationContent = message!!.notificationContent
            // Each notification replaces jPushWindow, so the field only refers to the most recent
            // window.
            jPushWindow = MyJpushWindow(context!!, notificationTitle, notificationContent)
            jPushWindow.show()
            // loop() blocks, keeping this thread alive to deliver the delayed dismiss message and
            // run the dismiss animation; the window quits it once the banner is removed.
            Looper.loop()
        }).start()
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
    }
}
