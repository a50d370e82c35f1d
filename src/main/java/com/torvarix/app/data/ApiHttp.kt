package com.torvarix.app.data

import android.content.Context

import com.torvarix.app.observability.Observability

import io.sentry.okhttp.SentryOkHttpInterceptor

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * Process-wide OkHttpClient shared across the app.
 *
 * - Timeouts: 10s connect, 30s read/write.
 * - Cache: a 20 MB on-disk response cache in the app's cache directory,
 *   set up by [initialize].
 * - Observability: `SentryOkHttpInterceptor` is added only when
 *   observability is enabled.
 */
object ApiHttp {
    private const val CACHE_BYTES = 20L * 1024 * 1024

    @Volatile
    private var client: OkHttpClient? = null

    /**
     * Initialize the shared client with a disk cache. Idempotent; does nothing
     * once a client exists.
     */
    fun initialize(context: Context) {
        // Lock-free fast path: the volatile read makes a published client visible without
        // synchronizing.
        if (client != null) return
        synchronized(this) {
            // Rechecked under the lock so concurrent callers build only one client and cache.
            if (client == null) {
                client = build(Cache(File(context.cacheDir, "http"), CACHE_BYTES))
            }
        }
    }

    @Suppress("unused")
    val shared: OkHttpClient
        get() {
            client?.let { return it }
            // initialize() wasn't called: build a client without a cache.
            return synchronized(this) {
                // Reuses a client another thread set first; a later initialize() then keeps this
                // cacheless client.
                client ?: build(cache = null).also { client = it }
            }
        }

    private fun build(cache: Cache?): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cache(cache)
        .apply { if (Observability.isEnabled) addInterceptor(SentryOkHttpInterceptor()) }
        .build()
}
