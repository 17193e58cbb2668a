/*
 * Makes OkHttp clients for blocking calls; Default builds a new client, with its own connection
 * pool, on every call.
 */
package com.selrodor.live.utils.photo

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

interface HttpClients {
    fun create(timeoutMs: Long): OkHttpClient

    /**
     * A client with the given connect, read and write timeouts.
     */
    object Default : HttpClients {
        override fun create(timeoutMs: Long): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
    }
}
