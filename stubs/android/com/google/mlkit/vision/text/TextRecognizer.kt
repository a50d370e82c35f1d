// Stand-in for ML Kit's TextRecognizer (text-recognition; its native OCR model does not run here):
// hands the frame's luminance to Tesseract (Debian's tesseract-ocr package, run as the `tesseract`
// program on the PATH, sparse-text mode) and answers with the text it read. Where that program is
// not installed it plainly finds no text, so the price reader sees no price and the shopper types it.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class TextRecognizer internal constructor() : AutoCloseable {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<Text> {
        if (closed) return Tasks.forException(IllegalStateException("This detector is already closed!"))
        return try {
            Tasks.forResult(Text(read(image)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun read(image: InputImage): String {
        val (width, height, luminance) = image.luminance()
        val gray = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        gray.raster.setDataElements(0, 0, width, height, luminance)
        val frame = File.createTempFile("ocr-frame", ".png")
        try {
            ImageIO.write(gray, "png", frame)
            val process = try {
                ProcessBuilder("tesseract", frame.path, "stdout", "--psm", "11")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    // One thread: Tesseract's OpenMP threads make it many times slower on busy cores.
                    .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                    .start()
            } catch (_: IOException) {
                return ""
            }
            val text = process.inputStream.bufferedReader().use { it.readText() }
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
            return text.trim()
        } finally {
            frame.delete()
        }
    }

    override fun close() {
        closed = true
    }
}
