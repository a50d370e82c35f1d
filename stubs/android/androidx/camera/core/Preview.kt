// Stand-in for CameraX's Preview (camera-core): once bound, the stand-in camera's picture
// (StandInCamera) goes to the surface provider, a PreviewView stand-in that draws it.
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {

    /** Takes the frames to show; PreviewView's surfaceProvider draws them. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    @Volatile
    internal var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }
}
