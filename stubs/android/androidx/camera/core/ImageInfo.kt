// Stand-in for CameraX's ImageInfo (camera-core): the rotation and time of one stand-in camera frame.
package androidx.camera.core

interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
}
