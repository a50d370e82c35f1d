/*
 * Records H.264 MP4 video from a camera that an ARCore session also uses, and reports per-frame
 * sensor metadata and an observed frame rate. The constructor prepares a MediaRecorder and keeps
 * its input surface. openAndConfigure then opens the camera through ARCore's shared-camera
 * wrappers, adds that surface to ARCore's capture session and, on success, installs the capture
 * callback that emits frame records. Callers go through construct, openAndConfigure returning
 * null, startRecording, optional pause and resume, then finish or abort, which release the
 * recorder and the background thread. Camera callbacks run on a dedicated HandlerThread, and
 * stateLock guards the camera handles, the pause flag and the frame-rate window that this thread
 * shares with callers.
 */
package com.torvarix.app.mapping

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.WindowManager
import com.google.ar.core.Session
import com.google.ar.core.SharedCamera
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.listOf

/**
 * If recorder setup throws, the exception escapes the constructor after the recorder and
 * background thread have already been released, so there is nothing for the caller to clean up.
 */
class SharedCameraSurveyRecorder @Throws(IOException::class) constructor(
    context: Context,
    private val session: Session,
    private val plan: HighQualityCapturePlan,
    private val outputFile: File,
    private val orientationHintDegrees: Int,
    private val onVideoFrame: (SurveyVideoFrameRecord) -> Unit,
    private val onObservedFps: (Double) -> Unit,
) {
    private val cameraManager = context.getSystemService(CameraManager::class.java)!!
    private val sharedCamera = session.sharedCamera
    /**
     * Every camera, session and capture callback is delivered on this thread's looper; the thread
     * is quit in release or when construction fails.
     */
    private val backgroundThread = HandlerThread("survey-shared-camera").apply { start() }
    private val backgroundHandler = Handler(backgroundThread.looper)
    private val stateLock = Any()
    /**
     * Each accepted sensor timestamp is appended here and the value it returns becomes the frame's
     * videoSeconds; pauseRecording also pauses it.
     */
    private val timeline = CaptureVideoTimeline(plan.framesPerSecond)
    /**
     * MediaRecorder(Context) exists only from API 31, so older devices fall back to the deprecated
     * no-argument constructor.
     */
    private val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
    } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
    }
    /**
     * Assigned once in init, after prepare(), because the recorder's input surface is only
     * available after that call.
     */
    private val recorderSurface: Surface
    @Volatile
    private var cameraDevice: CameraDevice? = null
    @Volatile
    private var captureSession: CameraCaptureSession? = null
    /**
     * recordingStarted and recordingPaused gate the public recording calls; the capture thread
     * reads recordingPaused under stateLock.
     */
    private var recordingStarted = false
    private var recordingPaused = false
    /**
     * Long.MIN_VALUE means that no frame has been seen yet; a repeated timestamp is treated as the
     * same frame and dropped.
     */
    private var lastSensorTimestampNs = Long.MIN_VALUE
    /**
     * Long.MIN_VALUE marks that no frame-rate window is open; the next frame starts one.
     */
    private var fpsWindowStartNs = Long.MIN_VALUE
    private var fpsWindowFrames = 0

    val info = HighQualityRecordingInfo(
        width = plan.width,
        height = plan.height,
        framesPerSecond = plan.framesPerSecond,
        bitrate = plan.bitrate,
        stabilization = "unwarped source; OIS/VIS indexed",
    )

    /**
     * MediaRecorder needs this order: the source before the output format, the format before the
     * encoder, size, rate and bitrate, and prepare last. Any existing file at the output path is
     * removed first.
     */
    init {
        outputFile.parentFile?.mkdirs()
        if (outputFile.exists()) outputFile.delete()
        try {
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setOutputFile(outputFile.absolutePath)
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mediaRecorder.setVideoSize(plan.width, plan.height)
            mediaRecorder.setVideoFrameRate(plan.framesPerSecond)
            mediaRecorder.setVideoEncodingBitRate(plan.bitrate)
            mediaRecorder.setOrientationHint(orientationHintDegrees)
            mediaRecorder.prepare()
            recorderSurface = mediaRecorder.surface
        } catch (exception: Exception) {
            runCatching { mediaRecorder.release() }
            backgroundThread.quitSafely()
            throw exception
        }
    }

    /**
     * Blocks the calling thread for up to timeoutSeconds while the callbacks run on the background
     * thread, then returns null on success or an error message. Calling it on that background
     * thread would block the callbacks and end only by timeout.
     */
    fun openAndConfigure(timeoutSeconds: Long = 8): String? {
        // Closes any earlier session and device so that a repeated call starts from nothing open.
        closeCamera()
        val completion = CountDownLatch(1)
        // Only the first failure is kept, through compareAndSet(null, ...), so a later disconnect
        // or error cannot hide the original cause.
        val failure = AtomicReference<String?>(null)
        // The recorder surface is registered with ARCore for this camera before the camera is
        // opened.
        sharedCamera.setAppSurfaces(plan.cameraId, listOf(recorderSurface))
        val sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                synchronized(stateLock) { captureSession = configured }
                completion.countDown()
            }

            override fun onConfigureFailed(configured: CameraCaptureSession) {
                failure.compareAndSet(null, "Camera rejected ${plan.label} with ARCore active.")
                configured.close()
                completion.countDown()
            }
        }
        val deviceCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(opened: CameraDevice) {
                synchronized(stateLock) { cameraDevice = opened }
                try {
                    // The session must carry both ARCore's own surfaces and the recorder surface,
                    // so that ARCore tracking and recording are fed from the same capture session.
                    val surfaces = sharedCamera.arCoreSurfaces.toMutableList().apply {
                        add(recorderSurface)
                    }
                    // Wrapping the callback with createARSessionStateCallback lets ARCore see the
                    // session's state changes as well as this code.
                    opened.createCaptureSession(
                        surfaces,
                        sharedCamera.createARSessionStateCallback(sessionCallback, backgroundHandler),
                        backgroundHandler,
                    )
                } catch (exception: Exception) {
                    failure.compareAndSet(
                        null,
                        "Could not configure ${plan.label}: ${exception.message ?: exception.javaClass.simpleName}",
                    )
                    completion.countDown()
                }
            }

            override fun onDisconnected(disconnected: CameraDevice) {
                failure.compareAndSet(null, "The survey camera disconnected.")
                disconnected.close()
                completion.countDown()
            }

            override fun onError(failed: CameraDevice, error: Int) {
                failure.compareAndSet(null, "The survey camera failed with Camera2 error $error.")
                failed.close()
                completion.countDown()
            }
        }
        // A non-null message from a timeout, a callback failure or openCamera throwing closes the
        // camera and is returned. Only a null outcome installs the capture callback and returns
        // null.
        return try {
            cameraManager.openCamera(
                plan.cameraId,
                sharedCamera.createARDeviceStateCallback(deviceCallback, backgroundHandler),
                backgroundHandler,
            )
            if (!completion.await(timeoutSeconds, TimeUnit.SECONDS)) {
                "Timed out configuring ${plan.label}."
            } else {
                failure.get()
            }
        } catch (exception: Exception) {
            "Could not open the shared survey camera: ${exception.message ?: exception.javaClass.simpleName}"
        }?.also { closeCamera() } ?: run {
            // The frame callback is installed through ARCore only after the session has been
            // configured.
            sharedCamera.setCaptureCallback(captureCallback, backgroundHandler)
            null
        }
    }

    fun startRecording() {
        // A second call throws IllegalStateException, so a recorder cannot be started twice.
        check(!recordingStarted)
        mediaRecorder.start()
        recordingStarted = true
        recordingPaused = false
    }

    fun pauseRecording() {
        if (!recordingStarted || recordingPaused) return
        // If MediaRecorder.pause throws, nothing changes and recording carries on. On success, the
        // frame-rate window is cleared so the paused gap is not counted as frame time.
        runCatching { mediaRecorder.pause() }.onSuccess {
            synchronized(stateLock) {
                timeline.pause()
                recordingPaused = true
                fpsWindowStartNs = Long.MIN_VALUE
                fpsWindowFrames = 0
            }
        }
    }

    fun resumeRecording() {
        if (!recordingStarted || !recordingPaused) return
        // Unlike pause, an exception from resume propagates to the caller and leaves
        // recordingPaused set.
        mediaRecorder.resume()
        synchronized(stateLock) { recordingPaused = false }
    }

    /**
     * Safe to call repeatedly: errors from close are swallowed and both handles are nulled under
     * the lock.
     */
    fun closeCamera() {
        synchronized(stateLock) {
            runCatching { captureSession?.close() }
            runCatching { cameraDevice?.close() }
            captureSession = null
            cameraDevice = null
        }
    }

    /**
     * Returns true only if recording had started, stop() succeeded and a non-empty file exists.
     * Calling finish without startRecording releases everything and returns false.
     */
    fun finish(): Boolean {
        closeCamera()
        val stopped = recordingStarted && runCatching { mediaRecorder.stop() }.isSuccess
        release()
        return stopped && outputFile.isFile && outputFile.length() > 0L
    }

    /**
     * reset() discards the in-progress recording, and the partial output file is deleted.
     */
    fun abort() {
        closeCamera()
        runCatching { mediaRecorder.reset() }
        release()
        outputFile.delete()
    }

    /**
     * quitSafely lets messages already queued on the background thread finish before the looper
     * stops.
     */
    private fun release() {
        runCatching { recorderSurface.release() }
        runCatching { mediaRecorder.release() }
        backgroundThread.quitSafely()
    }

    /**
     * Called under stateLock. For example, a window opened at t0 with a count of 1 sees 30 more
     * frames; the 31st arrives at t0 + 1.0 s with frames = 30, so 30 * 1e9 / 1e9 = 30.0 fps is
     * reported, and a new window starts at that frame.
     */
    private fun updateObservedFps(timestampNs: Long) {
        if (fpsWindowStartNs == Long.MIN_VALUE) {
            fpsWindowStartNs = timestampNs
            fpsWindowFrames = 1
            return
        }
        // Frames counted before this one equal the intervals elapsed since the window start.
        val frames = fpsWindowFrames++
        val duration = timestampNs - fpsWindowStartNs
        if (duration >= FPS_REPORT_INTERVAL_NS) {
            onObservedFps(frames.toDouble() * 1_000_000_000.0 / duration.toDouble())
            fpsWindowStartNs = timestampNs
            fpsWindowFrames = 1
        }
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            // Results that carry no sensor timestamp are ignored entirely.
            val timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: return
            val videoSeconds = synchronized(stateLock) {
                // This return leaves onCaptureCompleted itself, so duplicate or paused frames
                // reach neither the timeline nor the listener.
                if (timestamp == lastSensorTimestampNs || recordingPaused) return
                lastSensorTimestampNs = timestamp
                updateObservedFps(timestamp)
                timeline.append(timestamp)
            }
            // The listener is called outside stateLock on the background thread, so it never holds
            // the lock.
            onVideoFrame(
                SurveyVideoFrameRecord(
                    timestampNs = timestamp,
                    videoSeconds = videoSeconds,
                    exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                    sensitivityIso = result.get(CaptureResult.SENSOR_SENSITIVITY),
                    focusDistance = result.get(CaptureResult.LENS_FOCUS_DISTANCE),
                    lensState = lensStateName(result.get(CaptureResult.LENS_STATE)),
                    opticalStabilizationMode = opticalStabilizationName(
                        result.get(CaptureResult.LENS_OPTICAL_STABILIZATION_MODE),
                    ),
                    videoStabilizationMode = videoStabilizationName(
                        result.get(CaptureResult.CONTROL_VIDEO_STABILIZATION_MODE),
                    ),
                ),
            )
        }

        // Failed captures produce no frame record and do not touch the timeline.
        override fun onCaptureFailed(
            session: CameraCaptureSession,
            request: CaptureRequest,
            failure: CaptureFailure,
        ) = Unit
    }

    companion object {
        private const val FPS_REPORT_INTERVAL_NS = 1_000_000_000L

        /**
         * The hint is the sensor orientation minus the display rotation, wrapped into 0..359. For
         * example, a sensor at 90 with the display at ROTATION_90 gives 0, and a sensor at 270
         * with the display at ROTATION_0 gives 270. A missing sensor orientation is taken as 90.
         */
        @Throws(CameraAccessException::class)
        fun orientationHint(context: Context, cameraId: String): Int {
            val characteristics = context.getSystemService(CameraManager::class.java)!!
                .getCameraCharacteristics(cameraId)
            val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            val windowManager = context.getSystemService(WindowManager::class.java)!!
            @Suppress("DEPRECATION")
            val displayOffset = when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            return (sensorOrientation - displayOffset + 360) % 360
        }

        /**
         * Metadata that is absent maps to null, and a value not listed here maps to "UNKNOWN_"
         * plus the number; the two functions below follow the same pattern.
         */
        private fun lensStateName(value: Int?): String? = when (value) {
            CameraMetadata.LENS_STATE_STATIONARY -> "STATIONARY"
            CameraMetadata.LENS_STATE_MOVING -> "MOVING"
            null -> null
            else -> "UNKNOWN_$value"
        }

        private fun opticalStabilizationName(value: Int?): String? = when (value) {
            CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF -> "OFF"
            CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON -> "ON"
            null -> null
            else -> "UNKNOWN_$value"
        }

        private fun videoStabilizationName(value: Int?): String? = when (value) {
            CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF -> "OFF"
            CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON -> "ON"
            CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION -> "PREVIEW_STABILIZATION"
            null -> null
            else -> "UNKNOWN_$value"
        }
    }
}
