// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served on Maven
// Central). FaceDetection, FaceDetectorOptions, FaceDetector and Face with only the members the
// app calls. The detector finds skin-coloured, face-shaped regions of the bitmap (a plain colour
// rule in YCbCr, 4-connected regions, face-like size and aspect); it is not ML Kit's model. Like
// ML Kit, it looks at the picture turned upright by the image's rotation, and its boxes are in
// that upright picture.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = SkinRegionFaceDetector(options)
}

class FaceDetectorOptions private constructor(val performanceMode: Int) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST

        fun setPerformanceMode(mode: Int): Builder = apply { performanceMode = mode }

        fun build(): FaceDetectorOptions = FaceDetectorOptions(performanceMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

interface FaceDetector : Closeable {
    fun process(image: InputImage): Task<List<Face>>
}

class Face(val boundingBox: Rect)

private class SkinRegionFaceDetector(options: FaceDetectorOptions) : FaceDetector {
    /** Pixels per sample: the fast mode looks at a coarser grid. */
    private val step = if (options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_FAST) 4 else 2
    private var closed = false

    override fun process(image: InputImage): Task<List<Face>> {
        check(!closed) { "The detector is closed." }
        val bitmap = image.bitmapInternal
            ?: return Tasks.forException(IllegalArgumentException("Only bitmap input is supported here."))
        val stored = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(stored, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val sideways = image.rotationDegrees % 180 != 0
        val uprightWidth = if (sideways) bitmap.height else bitmap.width
        val uprightHeight = if (sideways) bitmap.width else bitmap.height
        // The upright pixel (u, v) is the stored one it lands on when turned clockwise.
        val pixels = IntArray(uprightWidth * uprightHeight) { i ->
            val u = i % uprightWidth
            val v = i / uprightWidth
            when (image.rotationDegrees) {
                90 -> stored[(bitmap.height - 1 - u) * bitmap.width + v]
                180 -> stored[(bitmap.height - 1 - v) * bitmap.width + bitmap.width - 1 - u]
                270 -> stored[u * bitmap.width + bitmap.width - 1 - v]
                else -> stored[i]
            }
        }
        val columns = uprightWidth / step
        val rows = uprightHeight / step
        if (columns == 0 || rows == 0) return Tasks.forResult(emptyList())
        val skin = BooleanArray(columns * rows) { cell ->
            isSkin(pixels[(cell / columns) * step * uprightWidth + (cell % columns) * step])
        }
        val seen = BooleanArray(skin.size)
        val faces = mutableListOf<Face>()
        for (start in skin.indices) {
            if (!skin[start] || seen[start]) continue
            var left = columns; var top = rows; var right = -1; var bottom = -1; var count = 0
            val stack = ArrayDeque<Int>().apply { add(start) }
            seen[start] = true
            while (stack.isNotEmpty()) {
                val cell = stack.removeLast()
                val x = cell % columns
                val y = cell / columns
                count++
                left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
                for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                    if (nx !in 0 until columns || ny !in 0 until rows) continue
                    val next = ny * columns + nx
                    if (skin[next] && !seen[next]) {
                        seen[next] = true
                        stack.add(next)
                    }
                }
            }
            val width = right - left + 1
            val height = bottom - top + 1
            val aspect = height.toDouble() / width
            val fill = count.toDouble() / (width * height)
            // A face is a fairly solid blob, a little taller than wide, of a few samples or more.
            if (width >= 3 && height >= 3 && aspect in 0.8..2.0 && fill >= 0.5) {
                faces += Face(Rect(left * step, top * step, (right + 1) * step, (bottom + 1) * step))
            }
        }
        return Tasks.forResult(faces)
    }

    override fun close() {
        closed = true
    }

    private fun isSkin(argb: Int): Boolean {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
        val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
        return cb in 77.0..127.0 && cr in 133.0..173.0
    }
}
