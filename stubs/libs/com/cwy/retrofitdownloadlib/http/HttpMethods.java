// Replacement for the com.cwy.retrofitdownloadlib library, which no registry serves here: holds
// the HTTP client the downloads use, built through the app's server setting.
package com.cwy.retrofitdownloadlib.http;

import com.company.core.api.TransportServer;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpMethods {
    private static final HttpMethods INSTANCE = new HttpMethods();
    private OkHttpClient client;

    public static HttpMethods getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (client == null) {
            client = TransportServer.INSTANCE.client(new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS));
        }
    }

    synchronized OkHttpClient client() {
        init();
        return client;
    }
}
