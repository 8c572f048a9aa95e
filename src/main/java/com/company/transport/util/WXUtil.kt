/*
 * Wraps the WeChat open SDK. regToWx creates and registers the shared api and adds a receiver that
 * registers the app again on each refresh broadcast; releaseWx removes that receiver. The sendToHy
 * variants target a chat session and the sendToPyq variants the timeline, and every one uses api,
 * so regToWx must run first.
 */
package com.company.transport.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import com.company.core.util.log
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

private const val APP_ID = "YOUR_WECHAT_APP_ID"// 请替换为自己申请的appid
fun releaseWx(context: Context) {
    // Clearing receiver means a second call finds null and does nothing.
    receiver?.let {
        context.unregisterReceiver(it)
        receiver = null
    }
}

fun regToWx(context: Context) {
    // Each call stores a new receiver over the old one, and releaseWx unregisters only the one
    // stored last.
    api = WXAPIFactory.createWXAPI(context, APP_ID, true)

    api?.registerApp(APP_ID)
    receiver = object : BroadcastReceiver() {//微信终端注册
        override fun onReceive(context: Context?, intent: Intent?) {
            api?.registerApp(APP_ID)
        }
    }
    context.registerReceiver(
        receiver,
        IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
    )
}

private var api: IWXAPI? = null
private var receiver: BroadcastReceiver? = null
fun sendToHy(image: Bitmap) {
    val imgObj = WXImageObject(image)
    val msg = WXMediaMessage()
    msg.mediaObject = imgObj
    // The passed bitmap is recycled next, so the caller must not reuse it. The 150x150 copy
    // becomes the thumbnail and is recycled inside bmpToByteArray.
    val bmpScaled = Bitmap.createScaledBitmap(image, 150, 150, true)
    image.recycle()
    msg.thumbData = bmpToByteArray(bmpScaled, true)
    val req = SendMessageToWX.Req()//构造Req实例
    req.transaction = buildTransaction("img")
    req.message = msg
    req.scene = SendMessageToWX.Req.WXSceneSession
    api?.sendReq(req)//调用api接口，发送数据到微信
}

fun sendToHy(context: Context, shareUrl: String?, title: String?, content: String?) {
    log(shareUrl, title, content)
    val webPage = WXWebpageObject()
    webPage.webpageUrl = shareUrl
    val msg = WXMediaMessage(webPage)
    msg.title = title
    msg.description = content
    val req = SendMessageToWX.Req()
    req.transaction = buildTransaction("webpage")
    req.message = msg
    req.scene = SendMessageToWX.Req.WXSceneSession
    // If regToWx has not run, api!! throws NullPointerException, whereas the image variants skip
    // sending through api?.
    api!!.sendReq(req)
}

fun sendToPyq(image: Bitmap) {
    val imgObj = WXImageObject(image)
    val msg = WXMediaMessage()
    msg.mediaObject = imgObj
    val bmpScaled = Bitmap.createScaledBitmap(image, 150, 150, true)
    image.recycle()
    msg.thumbData = bmpToByteArray(bmpScaled, true)
    val req = SendMessageToWX.Req()
    req.transaction = buildTransaction("img")
    req.message = msg
    req.scene = SendMessageToWX.Req.WXSceneTimeline
    api?.sendReq(req)
}

fun sendToPyq(context: Context, shareUrl: String?, title: String?, content: String?) {
    val webPage = WXWebpageObject()
    webPage.webpageUrl = shareUrl
    val msg = WXMediaMessage(webPage)
    msg.title = title
    msg.description = content
    val req = SendMessageToWX.Req()
    req.transaction = buildTransaction("webpage")
    req.message = msg
    req.scene = SendMessageToWX.Req.WXSceneTimeline
    api!!.sendReq(req)
}

fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
    val output = ByteArrayOutputStream()
    // PNG is lossless, so the quality value 100 has no effect. Recycling afterwards is harmless
    // because compress has already written the bytes.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, output)
    if (needRecycle)
        bmp.recycle()
    val result = output.toByteArray()
    try {
        output.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return result
}

private fun buildTransaction(type: String?): String =
    if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
