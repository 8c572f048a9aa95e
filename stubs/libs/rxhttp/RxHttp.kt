// Replacement for the RxHttp library (rxhttp), which no registry serves here: request builders and
// the suspend await, over OkHttp.
package rxhttp

import com.company.core.api.TransportServer
import com.google.gson.JsonObject
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rxhttp.wrapper.parse.SimpleParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * One request. The JSON methods (postJson, putJson, deleteJson) send the added params as a JSON
 * object body (`{}` when none were added); get puts them into the query.
 */
class RxHttp private constructor(private val method: String, private val url: String, private val json: Boolean) {
    private val params = JsonObject()
    private val headers = Headers.Builder()

    fun addAll(values: JsonObject): RxHttp = apply { values.entrySet().forEach { (k, v) -> params.add(k, v) } }

    fun addHeader(key: String, value: String): RxHttp = apply { headers.add(key, value) }

    internal fun newCall(): Call {
        val request = Request.Builder().headers(headers.build())
        if (json) {
            request.url(url).method(method, params.toString().toRequestBody(JSON))
        } else {
            val query = url.toHttpUrl().newBuilder()
            params.entrySet().forEach { (k, v) -> query.addQueryParameter(k, if (v.isJsonPrimitive) v.asString else v.toString()) }
            request.url(query.build()).method(method, null)
        }
        return client.newCall(request.build())
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /** Goes through the app's server setting, like every client the app builds. */
        private val client: OkHttpClient by lazy {
            TransportServer.client(
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
            )
        }

        @JvmStatic fun get(url: String) = RxHttp("GET", url, false)
        @JvmStatic fun postJson(url: String) = RxHttp("POST", url, true)
        @JvmStatic fun putJson(url: String) = RxHttp("PUT", url, true)
        @JvmStatic fun deleteJson(url: String) = RxHttp("DELETE", url, true)
    }
}

/**
 * Runs the request and parses the body with [parser]. A status outside 2xx throws an IOException
 * carrying the status and body; cancelling the coroutine cancels the call.
 */
suspend fun <T> RxHttp.await(parser: SimpleParser<T>): T = suspendCancellableCoroutine { cont ->
    val call = newCall()
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

        override fun onResponse(call: Call, response: Response) {
            val result = runCatching {
                response.use {
                    val body = it.body?.string() ?: ""
                    if (!it.isSuccessful) {
                        throw IOException("HTTP ${it.code} ${it.message} for ${call.request().method} ${call.request().url}: $body")
                    }
                    parser.onParse(body)
                }
            }
            result.fold({ cont.resume(it) }, { cont.resumeWithException(it) })
        }
    })
}

/** The body parsed with Gson into T; T = String gives the raw body. */
suspend inline fun <reified T> RxHttp.await(): T = await(object : SimpleParser<T>() {})
