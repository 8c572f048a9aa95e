package com.company.core.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The one setting that points the app at another server: the system property `transport.server`
 * (for example `http://127.0.0.1:8089`). When it is set, every request of every HTTP client the
 * app builds keeps its path and query but goes to that server's scheme, host and port. Unset, the
 * requests go where the code sends them.
 */
object TransportServer : Interceptor {
    const val PROPERTY = "transport.server"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val server = System.getProperty(PROPERTY)?.toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }

    /** A client that honours the setting. */
    fun client(builder: OkHttpClient.Builder = OkHttpClient.Builder()): OkHttpClient =
        builder.addInterceptor(this).build()
}
