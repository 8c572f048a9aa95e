/*
 * Sends HTTP requests to a server whose JSON replies wrap a "success" object holding "code",
 * "message" and, in most helpers, "data", and hands those parts back to the caller. The
 * callback-style post and get functions enqueue OkHttp calls on TransportServer.client() and pass
 * the code (and message) to a callback, either directly on OkHttp's thread or posted to the
 * handler of a BaseActivity or TransportApplication context. The suspend rxHttp* helpers await
 * RxHttp requests, toast a non-200 message when asked, and convert "data" into SimpleData or
 * ArrayData. The ViewModel launch* extensions run such a suspend request in viewModelScope and
 * post its code, message and, on 200, its data to the holder's callback and success functions on
 * the handler thread. Every request sends the token in the jiujiutoken header.
 */
package com.company.core.base

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.company.core.util.formatTo
import com.company.core.util.getInt
import com.company.core.util.getString
import com.company.core.util.LoadingDialog
import com.company.core.util.log
import com.company.core.util.toast
import com.company.transport.TransportApplication
import com.company.transport.entity.toJsonString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import com.company.core.api.TransportServer
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rxhttp.RxHttp
import rxhttp.await

/**
 * The body read once as a JSON object holding the "success" envelope; an error page or any other
 * reply without it is logged and gives null, and the caller drops it like a failed call.
 */
private fun envelope(call: Call, response: Response): JsonObject? = try {
    // The also block only checks the shape: asJsonObject throws when "success" is absent or not an
    // object. That exception lands in the catch, as do a parse error, a top level that is not an
    // object and a null body.
    JsonParser.parseString(response.body!!.string()).asJsonObject.also { it["success"].asJsonObject }
} catch (e: RuntimeException) {
    "${call.request()}--------------${response.code} $e".log()
    // Each caller returns right away on null, so its callback is not invoked at all for such a
    // reply.
    null
}

/**
 * Failures are only logged, so the callback runs only for a reply with a valid envelope. Without a
 * context it runs on OkHttp's callback thread. With a context it is posted to that context's
 * handler, and any other kind of context leaves the handler null, so the reply is dropped.
 */
fun post(url: String, entity: Any, token: String, callback: (code: Int, message: String) -> Unit, context: Context? = null) {

    "MTYhttp URL====================".plus(url).log()

    "MTYhttp PARAMS====================".plus(entity.toJsonString()).log()

    // The entity is serialized again here for the body, with the same toJsonString call used for
    // the log line above.
    val body = RequestBody.create("application/json;charset=utf-8".toMediaTypeOrNull(), entity.toJsonString())
    val request = Request.Builder().header("jiujiutoken", token).url(url).post(body).build()
    TransportServer.client().newCall(request).enqueue(object : Callback {
        // No callback is made on a network failure, so callers get no signal for it.
        override fun onFailure(call: Call, e: IOException) {
            "${call.request()}--------------$e".log()
        }

        override fun onResponse(call: Call, response: Response) {
            val result = envelope(call, response) ?: return
            // envelope has already checked that "success" is an object, so this read cannot fail
            // on its shape.
            val success = result["success"].asJsonObject
            result.log()
            // This branch runs the callback on OkHttp's thread, not the main thread, so the
            // callback must not touch views directly.
            if (context == null) {
                callback.invoke(success["code"].asInt, success.getString("message"))
            } else {

                // The handler comes from the context's own handler field; only these two context
                // types supply one.
                var handler: Handler? = null
                if (context is BaseActivity) handler = context.handler

                if (context is TransportApplication) handler = context.handler

                // A null handler skips the callback silently. An Activity that does not extend
                // BaseActivity is an example of such a context.
                handler?.post {
                    callback.invoke(success["code"].asInt, success.getString("message"))
                }
            }
        }
    })
}

/**
 * Kotlin chooses between the overloads by the lambda's arity: post(url, e, t, { code -> … }) lands
 * here and is adapted to the two-argument form, with the message dropped.
 */
fun post(url: String, entity: Any, token: String, callback: (code: Int) -> Unit, context: Context? = null) = post(url, entity, token, { code, message -> callback.invoke(code) }, context)

/**
 * Forwards unchanged to the two-argument post, giving that form a name of its own.
 */
fun postGetMessage(url: String, entity: Any, token: String, callback: (code: Int, message: String) -> Unit, context: Context? = null) = post(url, entity, token, { code, message -> callback.invoke(code, message) }, context)

/**
 * Posts an empty JSON object "{}" as the body. It takes no context, so the callback always runs on
 * OkHttp's thread.
 */
fun post(url: String, token: String, callback: (code: Int) -> Unit) {
    url.log()

    val body = RequestBody.create("application/json;charset=utf-8".toMediaTypeOrNull(), "{}")
    val request = Request.Builder().header("jiujiutoken", token).url(url).post(body).build()
    TransportServer.client().newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            "mty----------".plus(call.request().tag()).log()
            // As in the other post, a network failure reaches no callback, only the log and the
            // stack trace.
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {

            val result = envelope(call, response) ?: return
            val success = result["success"].asJsonObject
            result.log()
            callback.invoke(success["code"].asInt)

        }
    })
}

/**
 * Plain GET with no body, following the same envelope flow as the bodyless post: a code-only
 * callback on OkHttp's thread, with nothing on failure.
 */
fun get(url: String, token: String, callback: (code: Int) -> Unit) {
    url.log()
    val request = Request.Builder().header("jiujiutoken", token).url(url).get().build()
    TransportServer.client().newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            val result = envelope(call, response) ?: return
            val success = result["success"].asJsonObject
            result.log()
            callback.invoke(success["code"].asInt)

        }
    })
}

// get 获取单个 JsonObject
suspend fun rxHttpGetJsonObject(url: String, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> {

    "接口--".plus(url).log()
    // await suspends until the body arrives as a String. Nothing in this function catches, so a
    // network error or a malformed reply throws to the caller; the launch* extensions absorb such
    // throws with runCatching.
    val result: String = RxHttp.get(url).addHeader("jiujiutoken", token).await()
    "返回值--".plus(result).log()

    // Unlike envelope, a reply without a "success" object throws here instead of giving null.
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    // The toast needs all three: a non-null context, show = true and a code other than 200. The
    // handler is looked up the same way as in post.
    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) {
            context.toast(message, handler)
        }
    }

    // A JSON null data becomes an empty JsonObject, so the payload is never null. The data key
    // must be present, because only rxHttpGetObject also accepts a reply without it.
    return SimpleData(success.getInt("code"), success.getString("message"), if (success["data"].isJsonNull) JsonObject() else success.getAsJsonObject("data"))
}

// get 获取单个对象
suspend fun <T> rxHttpGetObject(url: String, token: String, type: Class<T>, context: Context? = null, show: Boolean = false): SimpleData<T> {
    url.log()
    val result: String = RxHttp.get(url).addHeader("jiujiutoken", token).await()
    result.log()

    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) context.toast(message, handler)
    }

    var t: T? = null
    // Both a missing data key and a JSON null leave t null, and the caller then receives null data
    // even when the code is 200.
    if (success.has("data") && !success["data"].isJsonNull) {
        val jsonObject: JsonObject = success.getAsJsonObject("data")
        t = jsonObject.formatTo(type)
    }
    return SimpleData(success.getInt("code"), success.getString("message"), t)
}

// get 获取单个列表
suspend fun <T> rxHttpGetList(url: String, token: String, type: Class<T>, context: Context? = null, show: Boolean = false): ArrayData<List<T>> {
    url.log()
    val result: String = RxHttp.get(url).addHeader("jiujiutoken", token).await()
    result.log()

    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")

    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) {
            context.toast(message, handler)
        }
    }

    // l stays null for JSON null data; launchList turns that into an empty list.
    var l: ArrayList<T>? = null

    if (!success["data"].isJsonNull) {
        // Data must then be a JSON array; getAsJsonArray throws for an object or a primitive.
        val jsonArray: JsonArray = success.getAsJsonArray("data")
        l = jsonArray.formatTo(type)
    }
    return ArrayData(success.getInt("code"), success.getString("message"), l)
}

// get 获取 JsonArray
suspend fun rxHttpGetJsonArray(url: String, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonArray> {
    url.log()
    val result: String = RxHttp.get(url).addHeader("jiujiutoken", token).await()
    // This helper logs the data array rather than the raw reply.
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) context.toast(message, handler)
    }

    // JSON null becomes an empty JsonArray, so the payload is never null; launchJsonArray relies
    // on this.
    val list: JsonArray = if (success["data"].isJsonNull) JsonArray() else success.getAsJsonArray("data")
    list.log()
    return SimpleData(success.getInt("code"), success.getString("message"), list)
}

// Json 数组 上传的数据 JsonObject, 返回 JsonArray
suspend fun rxHttpPostJsonArray(url: String, entity: JsonObject, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonArray> {
    url.log()
    entity.log()
    // postJson with addAll sends the entity's members as the JSON request body.
    val result: String = RxHttp.postJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) context.toast(message, handler)
    }

    // As in rxHttpGetJsonArray, JSON null is replaced by an empty array, so the data is never
    // null.
    val t: JsonArray = if (success["data"].isJsonNull) JsonArray() else success.getAsJsonArray("data")
    return SimpleData(success.getInt("code"), success.getString("message"), t)
}

// Json 对象 上传的数据 JsonObject
suspend fun rxHttpPostJsonObject(url: String, entity: JsonObject, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> {
    url.log()
    entity.log()
    val result: String = RxHttp.postJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    result.log()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) context.toast(message, handler)
    }

    // JSON null becomes an empty JsonObject, which launchJsonObject relies on when it unwraps the
    // data.
    val t: JsonObject = if (success["data"].isJsonNull) JsonObject() else success.getAsJsonObject("data")
    t.log()
    return SimpleData(success.getInt("code"), success.getString("message"), t)
}

// Boolean 对象 上传的数据 JsonObject
suspend fun rxHttpPostBoolean(url: String, entity: JsonObject, token: String, context: Context? = null, show: Boolean = false): SimpleData<Boolean> {
    url.log()
    entity.log()
    val result: String = RxHttp.postJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    result.log()

    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) context.toast(message, handler)
    }

    // Gson's asBoolean returns a JSON boolean as is and otherwise parses the primitive's text. For
    // example, "true" gives true, while 1 is read as "1" and gives false; JSON null gives false.
    val t: Boolean = if (success["data"].isJsonNull) false else success["data"].asBoolean
    return SimpleData(success.getInt("code"), success.getString("message"), t)
}

// 泛型 对象
suspend fun <T> rxHttpPostObject(url: String, entity: JsonObject, token: String, type: Class<T>, context: Context? = null, show: Boolean = false): SimpleData<T> {
    url.log()
    entity.log()
    val result: String = RxHttp.postJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    result.log()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")
    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler
        if (context is TransportApplication) handler = context.handler
        if (code != 200 && show) context.toast(message, handler)
    }

    val list: SimpleData<T>
    // Null data gives a SimpleData with null payload; launchObject then skips success.
    if (success["data"].isJsonNull) {
        list = SimpleData(success.getInt("code"), success.getString("message"), null)
    } else {
        // Non-null data must be a JSON object here, since getAsJsonObject throws for an array or a
        // primitive.
        list = SimpleData(success.getInt("code"), success.getString("message"), success.getAsJsonObject("data").formatTo(type))
    }

    return list
}

// 泛型 列表
suspend fun <T> rxHttpPostList(url: String, entity: JsonObject, token: String, type: Class<T>, context: Context? = null, show: Boolean = false): ArrayData<List<T>> {
    url.log()
    entity.log()
    val result: String = RxHttp.postJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    result.log()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")

    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler

        if (context is TransportApplication) handler = context.handler

        if (code != 200 && show) {
            context.toast(message, handler)
        }
    }
    val list: ArrayData<List<T>>
    // Null data gives a null list here, which launchList then passes on as an empty list.
    if (success["data"].isJsonNull) {
        list = ArrayData(success.getInt("code"), success.getString("message"), null)
    } else {
        // Non-null data must be a JSON array.
        list = ArrayData(success.getInt("code"), success.getString("message"), success.getAsJsonArray("data").formatTo(type))
    }

    return list
}

//put
suspend fun rxHttpPut(url: String, entity: JsonObject, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> {
    url.log()
    entity.log()
    // putJson sends the entity as a JSON body with the PUT method; this helper does not log the
    // raw reply.
    val result: String = RxHttp.putJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")

    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler

        if (context is TransportApplication) handler = context.handler

        if (code != 200 && show) {
            context.toast(message, handler)
        }
    }

    // The payload is always a JsonObject. JSON null gives an empty one, an object is used as is,
    // and a primitive is wrapped under the key "data". For example, data "ok" gives {"data":"ok"},
    // and 5 gives {"data":"5"}.
    val t: JsonObject
    if (success["data"].isJsonNull) {
        t = JsonObject()
    } else if (success["data"].isJsonObject) {
        t = success.getAsJsonObject("data")
    } else {
        t = JsonObject()
        t.addProperty("data", success["data"].asString)
    }

    // The code and message read above are returned, with the same values the other helpers read
    // again from success.
    return SimpleData(code, message, t)
}

//put
suspend fun <T> rxHttpPut2(url: String, entity: JsonObject, token: String, type: Class<T>, context: Context? = null, show: Boolean = false): SimpleData<T> {
    // Same flow as rxHttpPostObject but sent with PUT; it logs the whole parsed reply, envelope
    // included.
    url.log()
    entity.log()
    val result: String = RxHttp.putJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    val success = JsonParser.parseString(result).asJsonObject
    "data-------".plus(success).log()
    val successSub = success.getAsJsonObject("success")
    val code = successSub.getInt("code")
    val message = successSub.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler

        if (context is TransportApplication) handler = context.handler

        if (code != 200 && show) {
            context.toast(message, handler)
        }
    }

    val list: SimpleData<T>
    // Null data gives null payload, so launchObject would run only the callback.
    if (successSub["data"].isJsonNull) {
        list = SimpleData(successSub.getInt("code"), successSub.getString("message"), null)
    } else {
        list = SimpleData(successSub.getInt("code"), successSub.getString("message"), successSub.getAsJsonObject("data").formatTo(type))
    }

    return list
}

/**
 * DELETE with no body. JSON null data becomes an empty JsonObject, as in the other JsonObject
 * helpers.
 */
suspend fun rxHttpDelete(url: String, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> {
    url.log()
    val result: String = RxHttp.deleteJson(url).addHeader("jiujiutoken", token).await()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")

    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler

        if (context is TransportApplication) handler = context.handler

        if (code != 200 && show) {
            context.toast(message, handler)
        }
    }

    val t: JsonObject = if (success["data"].isJsonNull) JsonObject() else success.getAsJsonObject("data")
    return SimpleData(code, message, t)
}

/**
 * This overload sends the entity as the body and has no show flag. With a context, every non-200
 * code is toasted, and it does not log the URL or the entity.
 */
suspend fun rxHttpDelete(url: String, entity: JsonObject, token: String, context: Context? = null): SimpleData<JsonObject> {
    val result: String = RxHttp.deleteJson(url).addAll(entity).addHeader("jiujiutoken", token).await()
    val success = JsonParser.parseString(result).asJsonObject.getAsJsonObject("success")

    val code = success.getInt("code")
    val message = success.getString("message")

    if (context != null) {

        var handler: Handler? = null
        if (context is BaseActivity) handler = context.handler

        if (context is TransportApplication) handler = context.handler

        if (code != 200) {
            context.toast(message, handler)
        }
    }

    val t: JsonObject = if (success["data"].isJsonNull) JsonObject() else success.getAsJsonObject("data")
    return SimpleData(code, message, t)
}

/**
 * The handler is resolved once, before launching. runCatching swallows anything request throws,
 * including network and parse errors, so a failed request reaches neither callback nor success.
 * With no handler, nothing is delivered at all.
 */
fun <T, V : ViewModel> ViewModel.launchList(request: (suspend () -> ArrayData<List<T>>), liveData: ListData<T, V>, context: Context) {

    var handler: Handler? = null
    if (context is BaseActivity) handler = context.handler
    if (context is TransportApplication) handler = context.handler

    // viewModelScope cancels the request when the ViewModel is cleared.
    viewModelScope.launch {
        runCatching {
            request()
        }.onSuccess {
            handler?.post {
                // The callback always runs first, with any code; success runs after it, and only
                // for 200.
                liveData.callback.invoke(it.code, it.message)
                if (it.code == 200) {
                    // A null list, as rxHttpGetList returns for JSON null, is handed on as empty.
                    liveData.success.invoke(it.data ?: emptyList())
                }
            }
        }
    }
}

/**
 * Same flow as launchList for a single object. rxHttpGetObject and rxHttpPostObject can return
 * null data with code 200; then only the callback runs.
 */
fun <T, V : ViewModel> ViewModel.launchObject(request: suspend () -> SimpleData<T>, liveData: ObjectData<T, V>, context: Context) {

    var handler: Handler? = null
    if (context is BaseActivity) handler = context.handler
    if (context is TransportApplication) handler = context.handler

    viewModelScope.launch {
        runCatching {
            request()
        }.onSuccess {
            handler?.post {
                liveData.callback.invoke(it.code, it.message)
                if (it.code == 200) {
                    it.data?.let(liveData.success)
                }
            }
        }
    }
}

fun <V : ViewModel> ViewModel.launchJsonArray(request: suspend () -> SimpleData<JsonArray>, liveData: JsonArrayData<V>, context: Context) {

    var handler: Handler? = null
    if (context is BaseActivity) handler = context.handler
    if (context is TransportApplication) handler = context.handler

    viewModelScope.launch {
        runCatching {
            request()
        }.onSuccess {
            handler?.post {
                liveData.callback.invoke(it.code, it.message)
                if (it.code == 200) {
                    // The non-null assertion holds for requests built from rxHttpGetJsonArray or
                    // rxHttpPostJsonArray, because both put an empty JsonArray in place of JSON
                    // null.
                    liveData.success.invoke(it.data!!)
                }
            }
        }
    }
}

fun <V : ViewModel> ViewModel.launchJsonObject(request: suspend () -> SimpleData<JsonObject>, liveData: JsonObjectData<V>, context: Context) {

    var handler: Handler? = null
    if (context is BaseActivity) handler = context.handler
    if (context is TransportApplication) handler = context.handler

    viewModelScope.launch {

        runCatching {
            request()
        }.onSuccess {
            handler?.post {

                liveData.callback.invoke(it.code, it.message)
                if (it.code == 200) {
                    Log.e("shuju", "it.data  --".plus(it.data))
                    // The non-null assertion holds for rxHttpGetJsonObject, rxHttpPostJsonObject,
                    // rxHttpPut and both rxHttpDelete helpers, because each substitutes an empty
                    // JsonObject for JSON null.
                    liveData.success.invoke(it.data!!)
                }
            }
        }
    }
}

// The same launchers called with the ViewModel as their first argument.
@JvmName("launchListForm")
fun <T, V : ViewModel> launchList(viewModel: ViewModel, request: suspend () -> ArrayData<List<T>>, liveData: ListData<T, V>, context: Context) =
    viewModel.launchList(request, liveData, context)

@JvmName("launchObjectForm")
fun <T, V : ViewModel> launchObject(viewModel: ViewModel, request: suspend () -> SimpleData<T>, liveData: ObjectData<T, V>, context: Context) =
    viewModel.launchObject(request, liveData, context)

/**
 * Same JvmName reason as launchObjectForm.
 */
@JvmName("launchJsonArrayForm")
fun <V : ViewModel> launchJsonArray(viewModel: ViewModel, request: suspend () -> SimpleData<JsonArray>, liveData: JsonArrayData<V>, context: Context) =
    viewModel.launchJsonArray(request, liveData, context)

@JvmName("launchJsonObjectForm")
fun <V : ViewModel> launchJsonObject(viewModel: ViewModel, request: suspend () -> SimpleData<JsonObject>, liveData: JsonObjectData<V>, context: Context) =
    viewModel.launchJsonObject(request, liveData, context)

/**
 * Runs request while a loading dialog shows on context (BaseActivity's own one, or a LoadingDialog
 * on any other Activity); without openLoading it only runs request.
 */
private suspend fun <R> withLoading(context: Context?, openLoading: Boolean, request: suspend () -> R): R {
    // Only an Activity can host a dialog. Any other context, TransportApplication included, and
    // openLoading = false both run the request without one.
    if (!openLoading || context !is Activity) return request()
    // The dialog is shown on the main thread. dialog stays null for a BaseActivity because that
    // activity shows and dismisses its own loading view.
    val dialog: LoadingDialog? = withContext(Dispatchers.Main) {
        if (context is BaseActivity) {
            context.showLoading()
            null
        } else LoadingDialog.Builder(context).setShowMessage(false).create().apply { show() }
    }
    // The finally block dismisses the dialog whether request returns, throws or is cancelled.
    try {
        return request()
    } finally {
        // NonCancellable lets this withContext run even in a cancelled coroutine, where
        // withContext would otherwise throw at once and leave the dialog showing.
        withContext(Dispatchers.Main + NonCancellable) {
            if (context is BaseActivity) context.dismissLoading() else dialog?.dismiss()
        }
    }
}

// The helpers above with a loading dialog on context while the call runs (openLoading = true).
suspend fun rxHttpGetJsonObject(url: String, token: String, context: Context? = null, show: Boolean = false, openLoading: Boolean): SimpleData<JsonObject> =
    withLoading(context, openLoading) { rxHttpGetJsonObject(url, token, context, show) }

/**
 * openLoading has no default, so the inner call, which omits it, resolves to the base helper
 * instead of recursing. Callers reach these overloads only by naming openLoading.
 */
suspend fun rxHttpPostJsonArray(url: String, entity: JsonObject, token: String, context: Context? = null, show: Boolean = false, openLoading: Boolean): SimpleData<JsonArray> =
    withLoading(context, openLoading) { rxHttpPostJsonArray(url, entity, token, context, show) }

/**
 * Same wrapping of rxHttpPut: with openLoading = true on an Activity, a dialog shows while the PUT
 * runs.
 */
suspend fun rxHttpPut(url: String, entity: JsonObject, token: String, context: Context? = null, show: Boolean = false, openLoading: Boolean): SimpleData<JsonObject> =
    withLoading(context, openLoading) { rxHttpPut(url, entity, token, context, show) }

/**
 * Same wrapping of the bodyless rxHttpDelete.
 */
suspend fun rxHttpDelete(url: String, token: String, context: Context? = null, show: Boolean = false, openLoading: Boolean): SimpleData<JsonObject> =
    withLoading(context, openLoading) { rxHttpDelete(url, token, context, show) }

// rxHttpGetList with the item type given as a type argument instead of a Class.
suspend inline fun <reified T> rxHttpGetList(url: String, token: String, context: Context? = null, show: Boolean = false): ArrayData<List<T>> =
    rxHttpGetList(url, token, T::class.java, context, show)

// The helpers above called on the URL: "url".rxHttpPostJsonObject(entity, token, context).
@JvmName("rxHttpPostJsonObjectForm")
suspend fun String.rxHttpPostJsonObject(entity: JsonObject, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> =
    rxHttpPostJsonObject(this, entity, token, context, show)

/**
 * Each String extension needs its own JvmName, because its receiver compiles to a leading String
 * parameter and would otherwise clash with the helper that takes url first.
 */
@JvmName("rxHttpGetJsonObjectForm")
suspend fun String.rxHttpGetJsonObject(token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> =
    rxHttpGetJsonObject(this, token, context, show)

/**
 * Same JvmName reason, here for rxHttpGetJsonArray.
 */
@JvmName("rxHttpGetJsonArrayForm")
suspend fun String.rxHttpGetJsonArray(token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonArray> =
    rxHttpGetJsonArray(this, token, context, show)

/**
 * Same JvmName reason. It forwards to the bodyless rxHttpDelete, so show still applies.
 */
@JvmName("rxHttpDeleteForm")
suspend fun String.rxHttpDelete(token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> =
    rxHttpDelete(this, token, context, show)

/**
 * Same JvmName reason, here for rxHttpPut.
 */
@JvmName("rxHttpPutForm")
suspend fun String.rxHttpPut(entity: JsonObject, token: String, context: Context? = null, show: Boolean = false): SimpleData<JsonObject> =
    rxHttpPut(this, entity, token, context, show)

/**
 * Forwards to the post that takes a two-argument callback. On the JVM this would clash with that
 * post without the JvmName.
 */
@JvmName("postForm")
fun String.post(entity: Any, token: String, callback: (code: Int, message: String) -> Unit, context: Context? = null) =
    post(this, entity, token, callback, context)
