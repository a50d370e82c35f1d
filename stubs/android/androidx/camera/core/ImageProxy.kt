// Stand-in for CameraX's ImageProxy (camera-core): one analysis frame of the stand-in camera
// (StandInCamera), a YUV_420_888 android.media.Image; closing it lets the next frame through.
package androidx.camera.core

import android.media.Image

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}
