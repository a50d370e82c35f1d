/*
 * Keeps decoded images in an LRU cache bounded by bytes, and remembers failed URLs so they are not
 * fetched again. load checks the cache first, then the failure map, and only then fetches on
 * Dispatchers.IO, storing the result in one map or the other. cached is the synchronous lookup
 * used for initial state. Each map is touched only while synchronized on itself.
 */
package com.torvarix.app.ui.design

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.torvarix.app.data.ApiHttp
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// In-memory bitmap cache plus a negative cache for URLs that failed, so they
// are not fetched again; downloading and decoding run on an IO thread.
internal object RemoteImages {
    /**
     * sizeOf counts 4 bytes per pixel, so a 512x512 image costs 1 MiB and about four fit before
     * the least recently used are evicted.
     */
    private val cache = object : LruCache<String, ImageBitmap>(CACHE_BYTES) {
        override fun sizeOf(key: String, value: ImageBitmap) =
            value.width * value.height * 4
    }
    /**
     * Access order plus removeEldestEntry caps the map at 500 URLs, dropping the eldest entry when
     * a 501st is added.
     */
    private val failed = object : LinkedHashMap<String, Unit>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, Unit>) = size > 500
    }

    fun cached(url: String?): ImageBitmap? =
        url?.takeIf { it.isNotBlank() }?.let { synchronized(cache) { cache[it] } }

    suspend fun load(url: String?): ImageBitmap? {
        if (url.isNullOrBlank()) return null
        cached(url)?.let { return it }
        if (synchronized(failed) { failed.containsKey(url) }) return null

        val bitmap = withContext(Dispatchers.IO) { fetch(url) }
        if (bitmap == null) {
            synchronized(failed) { failed[url] = Unit }
            return null
        }
        synchronized(cache) { cache.put(url, bitmap) }
        return bitmap
    }

    /**
     * Any exception, unsuccessful status, missing body or undecodable bytes gives null, which load
     * records in failed.
     */
    private fun fetch(url: String): ImageBitmap? = try {
        ApiHttp.shared.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = if (response.isSuccessful) response.body?.bytes() else null
            if (body == null) null
            else BitmapFactory.decodeByteArray(body, 0, body.size)?.asImageBitmap()
        }
    } catch (e: Exception) {
        null
    }

    private const val CACHE_BYTES = 4 * 1024 * 1024 // 4 MiB of decoded bitmaps
}
