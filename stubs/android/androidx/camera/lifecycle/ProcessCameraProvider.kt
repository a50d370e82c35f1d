// Stand-in for CameraX's ProcessCameraProvider (camera-lifecycle): binds use cases to the stand-in
// back camera (androidx.camera.core.StandInCamera, the image file named by the system property
// com.torvarix.app.CAMERA_IMAGE). While the lifecycle owner is started, the camera sends about ten
// frames a second to a bound ImageAnalysis and shows its picture in a bound Preview; a bound
// ImageCapture takes stills of it. Binding with no image named fails, as with no camera.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.BoundCamera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private val main = Handler(Looper.getMainLooper())
    private val bindings = mutableListOf<Binding>()

    /**
     * Returns nothing in this stub, unlike CameraX, whose bindToLifecycle returns the Camera it
     * bound.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
        require(selector.lensFacing == CameraSelector.LENS_FACING_BACK && StandInCamera.currentPicture() != null) {
            "No available camera can be found"
        }
        val binding = bindings.firstOrNull { it.owner === owner } ?: Binding(owner).also { bindings += it }
        useCases.forEach { useCase ->
            require(useCase.boundCamera == null || useCase.boundCamera === binding) {
                "Use case $useCase already bound to a different lifecycle."
            }
            useCase.boundCamera = binding
            if (useCase !in binding.useCases) binding.useCases += useCase
        }
        binding.update()
    }

    fun unbind(vararg useCases: UseCase) {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
        useCases.forEach { useCase ->
            bindings.forEach { it.useCases -= useCase }
            useCase.boundCamera = null
        }
        bindings.filter { it.useCases.isEmpty() }.forEach { it.close() }
    }

    fun unbindAll() {
        unbind(*bindings.flatMap { it.useCases }.toTypedArray())
    }

    private inner class Binding(val owner: LifecycleOwner) : BoundCamera, LifecycleEventObserver {
        val useCases = java.util.concurrent.CopyOnWriteArrayList<UseCase>()

        @Volatile
        override var running = false
            private set
        private var pump: Thread? = null

        init {
            owner.lifecycle.addObserver(this)
        }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(*useCases.toTypedArray())
            } else {
                update()
            }
        }

        /** Runs the camera while the owner is started and a use case is bound. */
        fun update() {
            val shouldRun = useCases.isNotEmpty() && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            if (shouldRun == running) return
            running = shouldRun
            if (shouldRun) {
                pump = Thread(::sendFrames, "stand-in-camera").apply { isDaemon = true; start() }
            } else {
                pump?.interrupt()
                pump = null
            }
        }

        fun close() {
            owner.lifecycle.removeObserver(this)
            bindings -= this
            running = false
            pump?.interrupt()
            pump = null
        }

        private fun sendFrames() {
            var shown: Any? = null
            try {
                while (running) {
                    val picture = StandInCamera.currentPicture()
                    if (picture != null) {
                        val cases = useCases.toList()
                        if (picture !== shown) {
                            shown = picture
                            // The frame keeps the image file's own size whatever target resolution
                            // the use cases ask for, unlike CameraX, which picks an output size
                            // from the camera's supported sizes.
                            val frame = Bitmap.createBitmap(
                                picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width),
                                picture.width,
                                picture.height,
                                Bitmap.Config.ARGB_8888,
                            )
                            cases.filterIsInstance<Preview>().forEach { preview ->
                                main.post { preview.surfaceProvider?.onFrame(frame) }
                            }
                        }
                        cases.filterIsInstance<ImageAnalysis>().forEach { analysis ->
                            analysis.offer {
                                val image = StandInCamera.yuvFrame(picture, SystemClock.elapsedRealtimeNanos())
                                object : ImageProxy {
                                    override val image = image
                                    // The picture is upright as the file holds it.
                                    override val imageInfo = object : ImageInfo {
                                        // Fixed at 0 in this stub, unlike CameraX, which reports
                                        // the turn from the sensor's orientation to the use case's
                                        // target rotation.
                                        override val rotationDegrees = 0
                                    }
                                    override fun close() = image.close()
                                }
                            }
                        }
                    }
                    Thread.sleep(FRAME_INTERVAL_MS)
                }
            } catch (_: InterruptedException) {
                // Unbound or stopped.
            }
        }
    }

    companion object {
        private const val FRAME_INTERVAL_MS = 100L
        private val instance by lazy { ProcessCameraProvider() }

        /**
         * The context is ignored and the future comes back already resolved, unlike CameraX, whose
         * future completes once CameraX has initialised.
         */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
