// Stand-in for the phone's video decoder, for the recordings the ARCore stand-in writes: session.mp4
// is a walk file whose frames carry the camera's picture (ArWalk.kt), and its video track is those
// pictures, one sample per frame at the frame's time. Robolectric's own shadows do the bookkeeping
// (ShadowMediaExtractor holds the track and hands out its samples, ShadowMediaCodec runs the buffer
// queues, ShadowImageReader counts what is posted to its surface); these subclasses add what they
// lack: the track of a recording with its sample times and rotation, a decoder that turns a sample
// (a PNG or JPEG picture) into pixels and renders it to its output surface, and an ImageReader
// surface that keeps what is drawn on it and hands it out as YUV_420_888 planes. YuvImage's JPEG
// encoder, native in the platform and absent from Robolectric's legacy graphics, is done with
// javax.imageio.
package com.torvarix.stubs.arcore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import androidx.camera.core.StandInCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The track of a recording: its frames' pictures, each sample padded to the largest. */
@Implements(MediaExtractor::class)
class ShadowRecordingExtractor : ShadowMediaExtractor() {
    private var sampleTimesUs = LongArray(0)
    private var sample = 0

    @Implementation
    override fun setDataSource(path: String) {
        val walk = runCatching { ArWalk.read(File(path)) }.getOrNull()
        val frames = walk?.frames.orEmpty().filter { it.image != null }
        super.setDataSource(path)
        if (frames.isEmpty()) return
        sampleTimesUs = LongArray(frames.size) { frames[it].timestampNs / 1000 }
        if (getTrackCount() > 0) return
        val pictures = frames.map { Base64.getDecoder().decode(it.image) }
        val sizes = pictures.distinctBy { it.contentHashCode() }.map { ImageIO.read(ByteArrayInputStream(it)) }
        val width = sizes.maxOf { it.width }
        val height = sizes.maxOf { it.height }
        val sampleSize = pictures.maxOf { it.size }
        val samples = ByteArray(sampleSize * pictures.size)
        pictures.forEachIndexed { i, picture -> picture.copyInto(samples, i * sampleSize) }
        addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MIME, width, height).apply {
            setInteger(MediaFormat.KEY_ROTATION, checkNotNull(walk).header.rotationDegrees)
        }, samples)
        // The decoder's input buffers hold one sample, so each read hands out one frame.
        ShadowMediaCodec.addDecoder(MIME, ShadowMediaCodec.CodecConfig(sampleSize, 8 + 4 * width * height, PictureDecoder))
        super.setDataSource(path)
    }

    @Implementation
    override fun advance(): Boolean = super.advance().also { if (it) sample++ }

    @Implementation
    fun getSampleTime(): Long = if (getSampleTrackIndex() >= 0 && sample < sampleTimesUs.size) sampleTimesUs[sample] else -1

    companion object {
        const val MIME = "video/x-walk-pictures"
    }
}

/** Decodes a sample into its width, height and ARGB pixels; the end of the stream yields nothing. */
private object PictureDecoder : ShadowMediaCodec.CodecConfig.Codec {
    override fun process(input: ByteBuffer, output: ByteBuffer) {
        if (!input.hasRemaining()) return
        val picture = ImageIO.read(ByteArrayInputStream(ByteArray(input.remaining()).also(input::get))) ?: return
        output.putInt(picture.width).putInt(picture.height)
        picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width).forEach(output::putInt)
    }
}

/** A decoder that renders a released output buffer onto the surface it was configured with. */
@Implements(MediaCodec::class)
class ShadowPictureDecoder : ShadowMediaCodec() {
    private var surface: Surface? = null

    @Implementation(minSdk = 27)
    override fun native_configure(
        keys: Array<String>?,
        values: Array<Any>?,
        surface: Surface?,
        crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?,
        flags: Int,
    ) {
        this.surface = surface
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        val target = surface
        val output = getBuffer(false, index)?.duplicate()?.order(ByteOrder.LITTLE_ENDIAN)
        if (render && target != null && output != null && output.remaining() >= 8) {
            val width = output.int
            val height = output.int
            val pixels = IntArray(width * height).also { output.asIntBuffer().get(it) }
            val canvas = target.lockCanvas(null)
            canvas.drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0f, 0f, null)
            target.unlockCanvasAndPost(canvas)
        }
        super.releaseOutputBuffer(index, render)
    }
}

/** An ImageReader whose surface keeps each picture drawn on it; an acquired image takes the oldest. */
@Implements(ImageReader::class)
class ShadowPictureImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader
    private val posted = ArrayDeque<Bitmap>()
    private var pictureSurface: Surface? = null

    @Implementation
    override fun nativeGetSurface(): Surface =
        pictureSurface ?: PictureSurface(super.nativeGetSurface()).also { pictureSurface = it }

    @Implementation(minSdk = 34, methodName = "nativeImageSetup")
    override fun nativeImageSetupFromU(image: Image): Int = super.nativeImageSetupFromU(image).also { status ->
        if (status == 0) Shadow.extract<ShadowPictureSurfaceImage>(image).picture = posted.removeFirstOrNull()
    }

    /** Draws into a picture of the reader's size; posting queues it on Robolectric's reader surface. */
    private inner class PictureSurface(private val queue: Surface) : Surface() {
        private var picture: Bitmap? = null

        override fun lockCanvas(inOutDirty: Rect?): Canvas =
            Canvas(Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888).also { picture = it })

        override fun unlockCanvasAndPost(canvas: Canvas) {
            posted.addLast(checkNotNull(picture))
            queue.unlockCanvasAndPost(queue.lockCanvas(null))
        }
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowPictureSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    var picture: Bitmap? = null

    /** The picture in YUV_420_888, as the camera stand-in hands out its frames. */
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val bitmap = checkNotNull(picture) { "Nothing was drawn for this image." }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val rgb = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
        rgb.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        return StandInCamera.yuvFrame(rgb, 0).planes
    }
}

@Implements(YuvImage::class)
class ShadowJpegYuvImage {
    companion object {
        /** NV21 (BT.601 full range) to JPEG at the asked quality; other layouts are refused. */
        @JvmStatic
        @Implementation
        fun nativeCompressToJpeg(
            yuv: ByteArray,
            format: Int,
            width: Int,
            height: Int,
            offsets: IntArray,
            strides: IntArray,
            quality: Int,
            stream: OutputStream,
            storage: ByteArray,
        ): Boolean {
            if (format != ImageFormat.NV21) return false
            val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (row in 0 until height) for (col in 0 until width) {
                val y = (yuv[offsets[0] + row * strides[0] + col].toInt() and 0xff).toDouble()
                val chroma = offsets[1] + row / 2 * strides[1] + col / 2 * 2
                val v = (yuv[chroma].toInt() and 0xff) - 128.0
                val u = (yuv[chroma + 1].toInt() and 0xff) - 128.0
                val r = (y + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (y - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
                val b = (y + 1.772 * u).toInt().coerceIn(0, 255)
                rgb.setRGB(col, row, (r shl 16) or (g shl 8) or b)
            }
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = quality / 100f
            }
            ImageIO.createImageOutputStream(stream).use { out ->
                writer.output = out
                writer.write(null, IIOImage(rgb, null, null), param)
            }
            writer.dispose()
            return true
        }
    }
}
