/*
 * Builds the OkHttpClient with a 10-second connect timeout, 20-second read and write timeouts, no
 * automatic retry on connection failure, and ApiClient's persistent cookie jar.
 */
package com.kj.gun.net

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object ClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .cookieJar(ApiClient.PersistCookieJar)
            .build()
}
