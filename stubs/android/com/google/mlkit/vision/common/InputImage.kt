// Stand-in for ML Kit's InputImage (vision-common; ML Kit's native detectors do not run here): holds a
// camera frame (android.media.Image) or a bitmap for the recogniser stand-ins, which read its
// luminance through luminance(). The rotation is checked and kept: the face stand-in turns the
// picture upright by it; the others don't, as the stand-in camera's frames are upright and ZXing
// tries linear codes turned as well.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(
    private val mediaImage: Image?,
    val bitmapInternal: Bitmap?,
    private val width: Int,
    private val height: Int,
    /** How far the picture turns clockwise to stand upright. */
    val rotationDegrees: Int,
) {
    /** Width, height and one luminance byte per pixel, row by row. */
    internal fun luminance(): Triple<Int, Int, ByteArray> {
        mediaImage?.let { image ->
            require(image.format == ImageFormat.YUV_420_888) { "Only YUV_420_888 frames are supported" }
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val out = ByteArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    out[row * width + col] = buffer.get(row * plane.rowStride + col * plane.pixelStride)
                }
            }
            return Triple(width, height, out)
        }
        val bitmap = requireNotNull(bitmapInternal)
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val out = ByteArray(argb.size) { i ->
            val c = argb[i]
            ((77 * (c shr 16 and 0xff) + 150 * (c shr 8 and 0xff) + 29 * (c and 0xff)) shr 8).toByte()
        }
        return Triple(width, height, out)
    }

    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage =
            InputImage(image, null, image.width, image.height, rotationDegrees).also { checkRotation(rotationDegrees) }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage =
            InputImage(null, bitmap, bitmap.width, bitmap.height, rotationDegrees).also { checkRotation(rotationDegrees) }

        private fun checkRotation(degrees: Int) =
            require(degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270) {
                "Invalid rotation. Only 0, 90, 180, 270 are supported currently."
            }
    }
}
