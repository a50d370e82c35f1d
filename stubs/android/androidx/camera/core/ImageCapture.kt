// Stand-in for CameraX's ImageCapture (camera-core): takePicture writes the stand-in camera's picture
// (StandInCamera) as a JPEG to the file of the output options, as the camera's still capture does.
package androidx.camera.core

import android.net.Uri
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO

class ImageCapture private constructor() : UseCase() {

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            val picture = if (boundCamera?.running == true) StandInCamera.currentPicture() else null
            if (picture == null) {
                callback.onError(ImageCaptureException("Not bound to a valid Camera", null))
                return@execute
            }
            try {
                // JPEG has no alpha: the picture's pixels go through an RGB image.
                val rgb = BufferedImage(picture.width, picture.height, BufferedImage.TYPE_INT_RGB)
                rgb.setRGB(0, 0, picture.width, picture.height, picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width), 0, picture.width)
                if (!ImageIO.write(rgb, "jpg", options.file)) error("No JPEG writer")
                callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
            } catch (e: Exception) {
                callback.onError(ImageCaptureException("Failed to write the image", e))
            }
        }
    }
}
