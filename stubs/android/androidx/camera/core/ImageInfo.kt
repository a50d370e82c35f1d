// Stand-in for CameraX's ImageInfo (camera-core): the rotation of one stand-in camera frame.
package androidx.camera.core

interface ImageInfo {
    val rotationDegrees: Int
}
