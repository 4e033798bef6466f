/*
 * Lazily builds one OkHttpClient with 20-second connect and read timeouts, using double-checked
 * locking on a volatile field. Its single interceptor runs redirect on every request. redirect
 * reads the freight.server system property at call time, so setting or clearing the property
 * affects later requests without rebuilding the client.
 */
package com.welnorix.freight.http;

import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 全局共用的 OkHttpClient。设置了系统属性 freight.server（如 http://127.0.0.1:18080）时，
 * 每个请求的 scheme、host、port 换成该地址，path 和 query 不变。
 */
public class Http {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built client to other
     * threads.
     */
    private static volatile OkHttpClient mClient;

    public static OkHttpClient getInstance() {
        if (mClient == null) {
            synchronized (Http.class) {
                if (mClient == null) {
                    mClient = new OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                            .build();
                }
            }
        }
        return mClient;
    }

    private static Request redirect(Request request) {
        String server = System.getProperty("freight.server");
        if (TextUtils.isEmpty(server)) {
            return request;
        }
        // HttpUrl.get throws IllegalArgumentException when the property is set but is not a valid
        // http or https URL, and that request then fails.
        HttpUrl base = HttpUrl.get(server);
        HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return request.newBuilder().url(url).build();
    }
}
