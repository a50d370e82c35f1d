// Stand-in for CameraX's ImageCaptureException (camera-core): a still capture of the stand-in camera
// that failed.
package androidx.camera.core

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
