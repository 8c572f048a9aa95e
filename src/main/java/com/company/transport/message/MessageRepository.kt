/*
 * Builds URLs and JSON bodies for the notification endpoints and passes them to the shared rxHttp
 * helpers, each call carrying preferences.token. Remind, announce and appeal notifications each
 * have a paged list call returning a raw JsonArray and a single-item call by id; remind and
 * announce items are parsed into Message and MessageSystem, while appeal items stay JsonObject.
 * Every write call sends a JsonObject body through rxHttpPut, and no call depends on another
 * having run first.
 */
package com.company.transport.message

import android.content.Context
import com.company.core.base.SimpleData
import com.company.core.base.rxHttpGetJsonArray
import com.company.core.base.rxHttpGetJsonObject
import com.company.core.base.rxHttpGetObject
import com.company.core.base.rxHttpPut
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.entity.Message
import com.company.transport.entity.MessageSystem
import com.google.gson.JsonArray
import com.google.gson.JsonObject

private const val baseUrl = "https://api.transport.example"

class MessageRepository(val context: Context) {
    /**
     * Created on the first request rather than at construction; preferences.token is read again on
     * every call.
     */
    private val preferences by lazy { SharedPreferencesUtils(context) }

    /**
     * Values go straight into the query string, e.g. page=2, pageSize=20 gives
     * ...notifications?page=2&pageSize=20; whether pages start at 0 or 1 is up to the caller.
     */
    suspend fun searchMessage(page: Int, pageSize: Int): SimpleData<JsonArray> {
        val url =
            baseUrl + "/bus/compApp/v1/remind/notifications?page=$page&pageSize=$pageSize"
        return rxHttpGetJsonArray(url, preferences.token, context)
    }

    /**
     * Overloads are chosen by argument count: a single Int fetches one item instead of a page.
     */
    suspend fun searchMessage(notifyId: Int): SimpleData<Message> {
        val url = baseUrl + "/bus/compApp/v1/remind/notification/$notifyId"
        return rxHttpGetObject(url, preferences.token, Message::class.java, context)
    }

    suspend fun searchSystemMessage(page: Int, pageSize: Int): SimpleData<JsonArray> {
        val url =
            baseUrl + "/bus/compApp/v1/announce/notifications?page=$page&pageSize=$pageSize"
        return rxHttpGetJsonArray(url, preferences.token, context)
    }

    suspend fun searchSystemMessage(notifyId: Int): SimpleData<MessageSystem> {
        val url = baseUrl + "/bus/compApp/v1/announce/notification/$notifyId"
        return rxHttpGetObject(url, preferences.token, MessageSystem::class.java, context)
    }

    suspend fun searchAppealMessage(page: Int, pageSize: Int): SimpleData<JsonArray> {
        val url =
            baseUrl + "/bus/compApp/v1/appeal/notifications?page=$page&pageSize=$pageSize"
        return rxHttpGetJsonArray(url, preferences.token, context)
    }

    suspend fun searchAppealMessage(notifyId: Int): SimpleData<JsonObject> {
        val url = baseUrl + "/bus/compApp/v1/appeal/notification/$notifyId"
        return rxHttpGetJsonObject(url, preferences.token, context)
    }

    suspend fun searchMessageCount(): SimpleData<JsonObject> {
        val url = baseUrl + "/bus/compApp/v1/all/notificationCount"
        return rxHttpGetJsonObject(url, preferences.token, context)
    }

    /**
     * -1 means "not given" for both Ints, but differently: a -1 changeState drops that field,
     * while a -1 notifyType still sends notifyType as an empty string. E.g. changeState("12", -1,
     * -1) sends {"notifyIds":"12","notifyType":""}; changeState("12", 1, 2) sends all three.
     */
    suspend fun changeState(
        notifyIds: String,
        changeState: Int,
        notifyType: Int
    ): SimpleData<JsonObject> {
        val url = baseUrl + "/bus/compApp/v1/all/changeState"
        val json = JsonObject()
        json.addProperty("notifyIds", notifyIds)
        if (changeState != -1)
            json.addProperty("changeState", changeState)
        if (notifyType != -1)
            json.addProperty("notifyType", notifyType)
        else json.addProperty("notifyType", "")
        return rxHttpPut(url, json, preferences.token, context)
    }

    // 消息回复
    suspend fun reply(
        notifyId: Int,
        content: String = "",
        uploadPicUrl: String = ""
    ): SimpleData<JsonObject> {
        val url = baseUrl + "/bus/compApp/v1/appeal/reply"
        val json = JsonObject()
        json.addProperty("notifyId", notifyId)
        // isAnswer is always false here; empty strings, the defaults, omit their field, so
        // reply(7) sends only notifyId and isAnswer.
        json.addProperty("isAnswer", false)
        if (uploadPicUrl.isNotEmpty()) json.addProperty("uploadPicUrl", uploadPicUrl)
        if (content.isNotEmpty()) json.addProperty("content", content)
        return rxHttpPut(url, json, preferences.token, context)
    }

    // 回复完成
    suspend fun replyComplete(notifyId: Int): SimpleData<JsonObject> {
        val url = baseUrl + "/bus/compApp/v1/appeal/complete"
        val json = JsonObject()
        json.addProperty("notifyId", notifyId)
        // Only notifyId varies; appealState and isResolve are fixed literals.
        json.addProperty("appealState", "005")
        json.addProperty("isResolve", true)
        return rxHttpPut(url, json, preferences.token, context)
    }

    // 获取评价内容
    suspend fun getAppraise(): SimpleData<JsonArray> {
        val url = baseUrl + "/datacenter/dictionary/023/items"
        return rxHttpGetJsonArray(url, preferences.token, context)
    }

    // 设置评价
    suspend fun setAppraise(notifyId: Int, score: Int, appraise: String): SimpleData<JsonObject> {
        val url = baseUrl + "/bus/compApp/v1/appeal/appraise"
        val json = JsonObject()
        json.addProperty("notifyId", notifyId)
        json.addProperty("score", score)
        // Unlike reply, an empty appraise is still sent, and score has no range check.
        json.addProperty("appraise", appraise)
        return rxHttpPut(url, json, preferences.token, context)
    }
}
