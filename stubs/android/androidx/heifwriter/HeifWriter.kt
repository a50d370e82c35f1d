// Stand-in for androidx.heifwriter:heifwriter (not served on Maven Central). HEIF needs the
// platform's HEVC encoder, which this host has not got, so build() fails the way it does on a
// phone without one, and callers take their JPEG path.
package androidx.heifwriter

import android.graphics.Bitmap
import java.io.IOException

class HeifWriter private constructor() : AutoCloseable {
    fun start(): Unit = throw IllegalStateException("HeifWriter was never built.")

    fun addBitmap(bitmap: Bitmap): Unit = throw IllegalStateException("HeifWriter was never built.")

    fun stop(timeoutMs: Long): Unit = throw IllegalStateException("HeifWriter was never built.")

    override fun close() = Unit

    class Builder(
        private val path: String,
        private val width: Int,
        private val height: Int,
        private val inputMode: Int,
    ) {
        private var quality = 100
        private var maxImages = 1

        fun setQuality(quality: Int): Builder = apply {
            require(quality in 0..100) { "Invalid quality: $quality" }
            this.quality = quality
        }

        fun setMaxImages(maxImages: Int): Builder = apply {
            require(maxImages > 0) { "Invalid maxImage: $maxImages" }
            this.maxImages = maxImages
        }

        fun build(): HeifWriter {
            require(width > 0 && height > 0) { "Invalid image size: ${width}x$height" }
            require(inputMode == INPUT_MODE_BITMAP) { "Only bitmap input is supported here." }
            throw IOException("No HEVC encoder for $path (${width}x$height, quality $quality).")
        }
    }

    companion object {
        const val INPUT_MODE_BITMAP = 2
    }
}
