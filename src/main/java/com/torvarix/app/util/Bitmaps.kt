package com.torvarix.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest side, in pixels, of a photo decoded for display. */
private const val MAX_DISPLAY_SIDE = 1600

/**
 * Decodes the image at [uri] for display, subsampled by powers of two until its longest side is at
 * most [maxSide], so a full-size camera photo does not take its whole size in memory. Null when
 * the image cannot be read.
 */
suspend fun loadScaledBitmap(context: Context, uri: Uri, maxSide: Int = MAX_DISPLAY_SIDE): Bitmap? =
    withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        }.getOrNull()
    }
