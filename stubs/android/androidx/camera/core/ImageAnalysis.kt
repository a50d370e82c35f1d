// Stand-in for CameraX's ImageAnalysis (camera-core): once bound by the ProcessCameraProvider
// stand-in, the analyzer gets the stand-in camera's frames (StandInCamera) on its executor. With
// STRATEGY_KEEP_ONLY_LATEST (the only strategy here) a frame that comes while the analyzer still holds
// the last one is dropped.
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** The stand-in camera always keeps only the latest frame, the one strategy the app asks for. */
    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = apply {
            require(strategy == STRATEGY_KEEP_ONLY_LATEST) { "Only STRATEGY_KEEP_ONLY_LATEST is supported" }
        }

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    @Volatile
    private var target: Pair<Executor, Analyzer>? = null
    private val inFlight = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = executor to analyzer
    }

    fun clearAnalyzer() {
        target = null
    }

    /** Hands one frame to the analyzer unless it still holds the previous one; the camera calls this. */
    internal fun offer(frame: () -> ImageProxy?) {
        val (executor, analyzer) = target ?: return
        if (!inFlight.compareAndSet(false, true)) return
        val proxy = frame()
        if (proxy == null) {
            inFlight.set(false)
            return
        }
        val released = object : ImageProxy by proxy {
            private val closed = AtomicBoolean(false)
            override fun close() {
                if (closed.compareAndSet(false, true)) {
                    proxy.close()
                    inFlight.set(false)
                }
            }
        }
        try {
            executor.execute { analyzer.analyze(released) }
        } catch (e: java.util.concurrent.RejectedExecutionException) {
            // The analyzer's executor was shut down: the frame is dropped.
            released.close()
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
