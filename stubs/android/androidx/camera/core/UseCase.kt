// Stand-in for CameraX's UseCase (camera-core): the common type of the use cases that the
// ProcessCameraProvider stand-in binds to the stand-in camera (see StandInCamera).
package androidx.camera.core

abstract class UseCase internal constructor() {
    /** Set while the use case is bound; the provider clears it on unbind. */
    @Volatile
    internal var boundCamera: BoundCamera? = null
}

/** One binding of use cases to the stand-in camera, alive until unbound or its owner is destroyed. */
internal interface BoundCamera {
    val running: Boolean
}
