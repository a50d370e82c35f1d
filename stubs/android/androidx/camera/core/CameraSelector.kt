// Stand-in for CameraX's CameraSelector (camera-core): the stand-in camera (StandInCamera) is the one
// back camera there is.
package androidx.camera.core

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
