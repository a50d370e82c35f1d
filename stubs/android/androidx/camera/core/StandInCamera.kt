// Stand-in for the camera device behind CameraX (no camera here): the back camera "sees" the image
// file that the run names in the system property com.torvarix.app.CAMERA_IMAGE (PNG or JPEG). Each
// frame is that picture, read again when the file or the setting changes, so a run can point the
// camera at another scene. Frames come as YUV_420_888 images, as a real camera's analysis stream.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

internal object StandInCamera {
    /** The setting that names the image file the camera sees. */
    const val IMAGE_PROPERTY = "com.torvarix.app.CAMERA_IMAGE"

    private var cached: Pair<String, Long>? = null
    private var cachedFrame: BufferedImage? = null

    /** The picture in front of the camera now; null when the run names no readable image. */
    @Synchronized
    fun currentPicture(): BufferedImage? {
        val path = System.getProperty(IMAGE_PROPERTY)?.takeIf { it.isNotBlank() } ?: return null
        val file = File(path)
        if (!file.isFile) return null
        val key = path to file.lastModified()
        if (key != cached) {
            cachedFrame = ImageIO.read(file)
            cached = key
        }
        return cachedFrame
    }

    /** One analysis frame of [picture] in YUV_420_888 (BT.601 full range, planar 4:2:0). */
    fun yuvFrame(picture: BufferedImage, timestampNs: Long): Image {
        val w = picture.width
        val h = picture.height
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val y = ByteArray(w * h)
        val u = ByteArray(cw * ch)
        val v = ByteArray(cw * ch)
        for (row in 0 until h) {
            for (col in 0 until w) {
                val rgb = picture.getRGB(col, row)
                val r = rgb shr 16 and 0xff
                val g = rgb shr 8 and 0xff
                val b = rgb and 0xff
                y[row * w + col] = ((77 * r + 150 * g + 29 * b) shr 8).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = (row / 2) * cw + col / 2
                    u[i] = (((-43 * r - 85 * g + 128 * b) shr 8) + 128).coerceIn(0, 255).toByte()
                    v[i] = (((128 * r - 107 * g - 21 * b) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        return PlanarImage(w, h, timestampNs, arrayOf(PlanarPlane(y, w), PlanarPlane(u, cw), PlanarPlane(v, cw)))
    }

    private class PlanarImage(
        private val w: Int,
        private val h: Int,
        private val timestampNs: Long,
        private val planes: Array<Plane>,
    ) : Image() {
        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getWidth(): Int = w
        override fun getHeight(): Int = h
        override fun getTimestamp(): Long = timestampNs
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() = Unit
    }

    private class PlanarPlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    }
}
