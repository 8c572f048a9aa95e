/*
 * Builds one shared OkHttp client and Retrofit service for the backend, with cookies kept in
 * shared preferences so they survive restarts. The object's property initializers and init block
 * run in declaration order, so the cookie persistor and jar already exist when the client is built
 * with them. Every request passes first through LogInterceptor, which rewrites form and multipart
 * bodies, adds the token header and logs the exchange, and then through TransportServer. Calls
 * made through apiService parse bodies with Gson and subscribe on the RxJava io scheduler.
 */
package com.company.core.api

import com.company.common.helper.MMKVHelper
import com.company.core.util.SharedPreferencesUtils
import com.company.transport.TransportApplication
import com.company.transport.util.LogUtils
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val okHttpClient: OkHttpClient
    /**
     * Lazy, so the preferences helper is only created the first time a token lookup finds nothing
     * in MMKV.
     */
    private val preferences by lazy {
        SharedPreferencesUtils(TransportApplication.instance)
    }

    private val retrofit: Retrofit

    /**
     * Single Retrofit-generated implementation of ApiService, shared by every caller of this
     * object.
     */
    val apiService: ApiService
    private val cookiePersistor =
        SharedPrefsCookiePersistor(TransportApplication.instance)

    /**
     * 清除Cookie
     */
    fun clearCookie() {
        // Clears both the in-memory SetCookieCache and the persisted store, so later requests
        // carry no cookies until the server sets new ones.
        cookieJar.clear()
    }

    /**
     * 是否有已保存的Cookie
     */
    fun hasCookie(): Boolean {
        // Reads the persisted store rather than the cache, so cookies saved in an earlier launch
        // count even before any request has run.
        val cookies = cookiePersistor.loadAll()
        return cookies.isNotEmpty()
    }

    private val cookieJar = PersistentCookieJar(
        SetCookieCache(),
        cookiePersistor
    )

    init {
        // callTimeout limits the whole call, including reading the body, to 10 seconds.
        // Interceptors run in the order they are added, so TransportServer already sees the
        // headers and body rewritten by LogInterceptor.
        okHttpClient = OkHttpClient.Builder()
            .callTimeout(10, TimeUnit.SECONDS)
            .cookieJar(cookieJar)
            .addInterceptor(LogInterceptor())
            .addInterceptor(TransportServer)
            .build()
        retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("https://api.backend.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
        apiService = retrofit.create(ApiService::class.java)
    }

    class LogInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var string = ""

            // Requests other than POST and PUT are rebuilt with the same scheme and host, which
            // leaves their URL and body unchanged.
            val builder = if (request.method != "POST" && request.method != "PUT") {
                val url = request.url.newBuilder()
                    .scheme(request.url.scheme)
                    .host(request.url.host)
                    .build()
                request.newBuilder()
                    .method(request.method, request.body)
                    .url(url)
            } else {
                when (request.body) {
                    is FormBody -> {
                        val newFormBody = FormBody.Builder().build()
                        //拼接新的请求体
                        string = bodyToString(request.body)
                        // Appends the encoding of an empty form to the original encoded fields,
                        // with "&" only when there are original fields, and resends the result as
                        // a UTF-8 form-urlencoded body. string keeps the original text for the
                        // POST log line.
                        val newUrl =
                            string + (if (string.isNotEmpty()) "&" else "") + bodyToString(
                                newFormBody
                            )
                        val newRequest = request.newBuilder()
                            .method(request.method,
                                newUrl.toRequestBody(("application/x-www-form-urlencoded;charset=UTF-8").toMediaTypeOrNull())
                            )
                        newRequest
                    }
                    is MultipartBody -> {
                        val oldBody = request.body as MultipartBody
                        // Copies the original parts in order and then adds one text/plain part
                        // holding a fresh random UUID, so no two multipart requests are identical.
                        // Each part's text is also appended to string for the log.
                        val newFormBody = MultipartBody.Builder().apply {
                            setType(MultipartBody.FORM)
                            val uuid = UUID.randomUUID().toString()
                            val uuidBody =
                                RequestBody.create("text/plain".toMediaTypeOrNull(), uuid)
                            for (part in oldBody.parts) {
                                addPart(part)
                                string += """
                        ${bodyToString(part.body)}
                        
                        """.trimIndent()
                            }
                            string += """
                    ${bodyToString(uuidBody)}
                    
                    """.trimIndent()
                            addPart(uuidBody)
                        }.build()
                        val newRequest = request.newBuilder()
                            .method(request.method, newFormBody)
                        newRequest
                    }
                    else -> request.newBuilder()
                }
            }
            // The token is read from the MMKV key user_token, then from the preferences token,
            // then defaults to an empty string, so the header is always sent.
            val mmkvValue = MMKVHelper.getMMKVValue("user_token", "")
            val token = if (mmkvValue.isNullOrEmpty()) {
                preferences.token ?: ""
            } else {
                MMKVHelper.getMMKVValue("user_token", "")
            }
            val request1 = builder.addHeader("Accept", "application/json")
                .addHeader("Accept-Language", "zh")
                .addHeader("jiujiutoken", token)
                .build()
            val startTime = System.currentTimeMillis()
            // The measured time covers TransportServer and the network round trip.
            val response = chain.proceed(request1)

            val duration = System.currentTimeMillis() - startTime
            //得到Response的响应内容
            val mediaType = response.body!!.contentType()
            // A response body can be read only once, so its text is captured here and a new body
            // built from it is returned at the end for Retrofit to parse.
            val content = response.body!!.string()
            //打印
            val httpCode = response.code
            val logSB = StringBuilder()
            logSB.append("-------start:${request.method}|")
            //日志中不输出token
            logSB.append(request1.newBuilder().removeHeader("jiujiutoken").build().toString() + "\n|")
            // Only POST gets the parameter text. A PUT is logged without it, even though its body
            // was rewritten above.
            logSB.append(
                if (request.method.equals("POST", ignoreCase = true)) "post参数{" + string + "}\n|" else ""
            )
            logSB.append("httpCode=$httpCode;Response:$content" + "\n|")
            logSB.append("----------End:" + duration + "毫秒----------")
            // Messages longer than 4000 characters are split into the first 4000 and the whole
            // remainder, with a dashed line between them. For example, 9000 characters are logged
            // as 4000 and then 5000.
            if (logSB.toString().length > 4000) {
                LogUtils.e(logSB.toString().subSequence(0, 4000).toString())
                LogUtils.e("------------------------------------------------------------")
                LogUtils.e(
                    logSB.toString()
                        .subSequence(4000, logSB.toString().length).toString()
                )
            } else {
                LogUtils.e(logSB.toString())
            }

            return response.newBuilder() //创建新的Response
                .body(content.toResponseBody(mediaType)) //填充响应消息的内容
                .build()
        }

        //将request的body转换为string
        private fun bodyToString(request: RequestBody?): String {
            // Returns an empty string for a null body and "did not work" when writing the body
            // throws IOException, so callers always get some text.
            var str = "did not work"
            try {
                val buffer = Buffer()
                if (request == null) return ""
                request.writeTo(buffer)
                str = buffer.readUtf8()
            } catch (e: IOException) {
            }
            return str
        }
    }

}
