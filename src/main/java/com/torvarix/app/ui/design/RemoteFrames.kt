/*
 * Fetches a frame image over HTTP and pairs it with a four-number box, keeping a one-entry cache
 * keyed by URL and bbox. The lock guards only the cache, not the IO-dispatched fetch, so
 * concurrent misses may each fetch.
 */
package com.torvarix.app.ui.design

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import com.torvarix.app.data.ApiHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Loads frames over HTTP, caching the last one by URL and bbox. */
internal object RemoteFrames {
    private var lastUrl: String? = null
    private var lastBbox: List<Int>? = null
    private var lastFrame: FrameResult? = null

    suspend fun load(url: String, bbox: List<Int>): FrameResult {
        // Blank URLs return at once with no image and are never cached.
        if (url.isBlank()) return FrameResult(null, bbox)
        synchronized(this) {
            // Only the most recent URL and bbox are cached, so a hit skips the network entirely.
            if (lastUrl == url && lastBbox == bbox) lastFrame?.let { return it }
        }
        val result = withContext(Dispatchers.IO) { fetch(url, bbox) }
        synchronized(this) {
            lastUrl = url
            lastBbox = bbox
            lastFrame = result
        }
        return result
    }

    private fun fetch(url: String, bbox: List<Int>): FrameResult =
        try {
            ApiHttp.shared.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val bytes = if (resp.isSuccessful) resp.body?.bytes() else null
                // A four-value bbox wins; otherwise the header supplies it, e.g. "10, 20,30,40"
                // gives [10, 20, 30, 40].
                val box = if (bbox.size == 4) bbox else parseBBox(resp.header("X-Frame-BBox-2D"))
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                FrameResult(bitmap?.asImageBitmap(), box)
            }
        } catch (e: Exception) {
            // Any exception yields no image and keeps the caller's bbox.
            FrameResult(null, bbox)
        }

    private fun parseBBox(header: String?): List<Int> {
        val parts = header?.split(',') ?: return emptyList()
        if (parts.size != 4) return emptyList()
        val nums = parts.mapNotNull { it.trim().toIntOrNull() }
        // Every part must parse: "1,2,x,4" yields an empty list.
        return if (nums.size == 4) nums else emptyList()
    }
}
