/*
 * Runs an ARCore survey session that draws the camera preview on a GL surface and records tracked
 * camera poses, sampled depth, queued user events and node anchors into a survey bundle writer.
 * Status, snapshots and errors go back to the caller on the main thread. start creates or resumes
 * the session in one of two capture profiles. The legacy profile records an ARCore MP4 dataset
 * with a custom JSON event track; the high-quality profile shares the camera with a Camera2
 * recorder, trying a ranked list of capture plans. onDrawFrame runs on the GL thread, updates the
 * session and feeds processFrame, while start, pause and finish run elsewhere and share all
 * mutable state through sessionLock. pause keeps the session and writer so a survey can resume;
 * finish drains events, stores final anchor positions and closes everything; discard then drops
 * the writer.
 */
package com.torvarix.app.mapping

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaRecorder
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.Surface
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.RecordingConfig
import com.google.ar.core.RecordingStatus
import com.google.ar.core.Session
import com.google.ar.core.Track
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.torvarix.app.location.LocationFix
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.atan2

/**
 * Serves as the GLSurfaceView renderer so that every session update happens on the GL thread; the
 * three callbacks are only ever invoked through mainHandler.
 */
class ArCoreSurveyEngine(
    private val context: Context,
    private val onSnapshot: (TrackingSnapshot) -> Unit,
    private val onStatus: (ArSurveyStatus) -> Unit,
    private val onError: (String) -> Unit,
) : GLSurfaceView.Renderer {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards the session, writer, recorder and per-survey counters that the GL thread
     * (onDrawFrame) and the lifecycle calls (start, pause, finish) both touch.
     */
    private val sessionLock = Any()
    private val backgroundRenderer = ArCameraBackgroundRenderer()
    /**
     * Lock-free queue so markEvent can be called from any thread; entries are consumed by
     * drainEvents on the next tracked frame, or by drainPendingEventsWithoutFrame in finish.
     */
    private val queuedEvents = ConcurrentLinkedQueue<PendingSurveyEvent>()
    /**
     * Id of the custom dataset track that carries each event as a JSON payload alongside the
     * recording; it is also passed to the writer.
     */
    private val eventTrackId = UUID.fromString(EVENT_TRACK_UUID)

    private var session: Session? = null
    private var writer: SurveyBundleWriter? = null
    private var sharedCameraRecorder: SharedCameraSurveyRecorder? = null
    /**
     * Volatile because it is assigned from the caller's thread and read on the GL thread when
     * querying display rotation.
     */
    @Volatile private var surfaceView: GLSurfaceView? = null

    /**
     * After one INSTALL_REQUESTED result, later requestInstall calls pass false so the install
     * prompt is only user-requested once.
     */
    private var installRequested = false
    private var active = false
    private var depthSupported = false
    private var poseCount = 0
    private var latestPose: SurveyPoseRecord? = null
    /**
     * Timestamp of the last processed frame; used to skip repeated frames and to stamp final
     * anchor records just after it.
     */
    private var latestTimestampNs = 0L
    private var lastDepthTimestampNs = 0L
    private var cameraResolution = ""
    private var captureProfile = ArCaptureProfile.LEGACY_ARCORE_DATASET
    /**
     * Shown status label; rebuilt from videoQualityBase plus a measured-fps suffix whenever the
     * recorder reports a frame rate.
     */
    @Volatile private var videoQuality = ""
    private var videoQualityBase = ""
    private var depthFrameCount = 0
    /**
     * Number of consecutive depth samples whose center pixel had no range; a positive center depth
     * resets it to zero.
     */
    private var depthEmptyStreak = 0
    /**
     * Kept at least 1 so the viewport and display geometry never get a zero size.
     */
    private var surfaceWidth = 1
    private var surfaceHeight = 1
    private var lastAnchorSweepNs = 0L
    /**
     * Stays null until tracking first reaches TRACKING, so startup states produce no
     * tracking_state event.
     */
    private var lastTrackingEventState: String? = null

    /**
     * With explicitNulls off, null fields such as a missing nodeId are omitted from event JSON
     * payloads.
     */
    private val eventJson = Json {
        explicitNulls = false
    }
    /**
     * Converts raw ARCore poses into the survey frame for both camera poses and anchor
     * observations; reset for each new session.
     */
    private val coordinateFrame = GravityAlignedSurveyFrame()
    /**
     * Live anchors keyed by node id, in insertion order, so sweeps and the final harvest visit
     * them in creation order.
     */
    private val liveAnchors = LinkedHashMap<String, Anchor>()
    private val anchorTracker = AnchorTracker()

    fun createSurfaceView(viewContext: Context): GLSurfaceView =
        GLSurfaceView(viewContext).apply {
            // Asks to keep the EGL context across onPause so the camera texture from
            // onSurfaceCreated can outlive a pause and resume.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(2)
            setRenderer(this@ArCoreSurveyEngine)
            // Continuous rendering makes onDrawFrame pull a new camera frame on every vsync while
            // the survey is active.
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            surfaceView = this
        }

    /**
     * Returns Started at once if already running. An existing session plus writer means a paused
     * survey is being resumed, which must keep its capture profile; otherwise a new session is
     * built.
     */
    fun start(
        activity: Activity,
        metadata: SurveyMetadata,
        requestedProfile: ArCaptureProfile = ArCaptureProfile.LEGACY_ARCORE_DATASET,
    ): ArSurveyStartResult = synchronized(sessionLock) {
        if (active && session != null) return ArSurveyStartResult.Started
        val resuming = session != null && writer != null

        try {
            // The first call passes true so ARCore may prompt; on INSTALL_REQUESTED the caller is
            // expected to call start again once installation returns.
            when (ArCoreApk.getInstance().requestInstall(activity, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                    return ArSurveyStartResult.InstallRequested
                }
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }

            // captureProfile still holds the profile of the paused session here, so a different
            // requested profile is refused.
            if (resuming && requestedProfile != captureProfile) {
                return ArSurveyStartResult.Failed(
                    "This unfinished survey must resume with its original capture mode."
                )
            }
            val existingSession = session
            val activeSession = existingSession ?: createSession(activity, metadata, requestedProfile)
            // A fresh legacy session starts dataset recording before resume; a fresh high-quality
            // session already started its recorder inside createSession.
            if (existingSession == null) {
                if (captureProfile == ArCaptureProfile.LEGACY_ARCORE_DATASET) {
                    val activeWriter = requireNotNull(writer)
                    startRecording(activeSession, activeWriter)
                }
            } else if (captureProfile == ArCaptureProfile.HIGH_QUALITY_SHARED_CAMERA) {
                // On resume the shared camera, closed by pause, is reopened and recording resumed
                // before the session itself resumes.
                val recorder = requireNotNull(sharedCameraRecorder)
                recorder.openAndConfigure()?.let { failure ->
                    return failResume(failure, IllegalStateException(failure))
                }
                recorder.resumeRecording()
            }
            activeSession.resume()
            // Recording status is checked only after resume; a non-OK state throws and lands in
            // the generic catch below.
            if (
                captureProfile == ArCaptureProfile.LEGACY_ARCORE_DATASET &&
                activeSession.recordingStatus != RecordingStatus.OK
            ) {
                error("ARCore recording did not enter the OK state.")
            }
            active = true
            // Rendering resumes only after active is true, since onDrawFrame returns early while
            // inactive.
            surfaceView?.onResume()
            publishStatus("STARTING")
            ArSurveyStartResult.Started
        } catch (error: CameraNotAvailableException) {
            // Resume failures keep the session and writer for another try, while failures of a
            // fresh start tear everything down.
            if (resuming) {
                failResume(
                    "The camera is in use by another app or unavailable.",
                    error,
                )
            } else {
                failStart(
                    "The camera is in use by another app or unavailable.",
                    error,
                )
            }
        } catch (error: Exception) {
            if (resuming) failResume(arCoreErrorMessage(error), error)
            else failStart(arCoreErrorMessage(error), error)
        }
    }

    /**
     * The view is paused before sessionLock is taken, so a frame already inside onDrawFrame can
     * finish and release the lock.
     */
    fun pause() {
        if (!active) return
        surfaceView?.onPause()
        synchronized(sessionLock) {
            // A failing session pause is ignored so the camera is still freed and PAUSED still
            // published.
            runCatching { session?.pause() }
            if (captureProfile == ArCaptureProfile.HIGH_QUALITY_SHARED_CAMERA) {
                // Free the shared camera between survey windows.
                sharedCameraRecorder?.pauseRecording()
                sharedCameraRecorder?.closeCamera()
            }
            active = false
            publishStatus("PAUSED")
        }
    }

    /**
     * Events wait in the queue until the next tracked frame supplies their pose and timestamp;
     * labels longer than 160 characters are cut.
     */
    fun markEvent(kind: String, label: String, nodeId: String? = null) {
        queuedEvents.add(
            PendingSurveyEvent(
                kind = kind,
                label = label.take(160),
                nodeId = nodeId,
            ),
        )
    }

    /**
     * GPS fixes are dropped silently when no writer exists.
     */
    fun recordGps(fix: LocationFix) {
        writer?.recordGps(fix)
    }

    /**
     * Order matters: rendering stops first, queued events are written with the last pose, anchors
     * are harvested while the session is still open, then recording stops, the session closes and
     * the writer finishes; its file is returned, or null without a writer.
     */
    fun finish(): File? {
        surfaceView?.onPause()
        return synchronized(sessionLock) {
            active = false
            drainPendingEventsWithoutFrame()
            harvestFinalAnchors()
            session?.let { activeSession ->
                if (captureProfile == ArCaptureProfile.LEGACY_ARCORE_DATASET) {
                    runCatching { activeSession.stopRecording() }
                    runCatching { activeSession.pause() }
                } else {
                    runCatching { activeSession.pause() }
                    sharedCameraRecorder?.pauseRecording()
                    // The != true test also reports a failure when no recorder exists.
                    if (sharedCameraRecorder?.finish() != true) {
                        reportError("The high-quality survey video could not be finalized.")
                    }
                }
                activeSession.close()
            }
            session = null
            sharedCameraRecorder = null
            val file = writer?.finish()
            publishStatus("FINISHED", recording = false)
            file
        }
    }

    fun exportZip(cacheDir: File): File? = writer?.exportZip(cacheDir)

    fun exportEvidenceZip(cacheDir: File): File? = writer?.exportEvidenceZip(cacheDir)

    fun createPreviewArchive(cacheDir: File): SurveyPreviewArchive? =
        writer?.createPreviewArchive(cacheDir)

    fun stillsSourceDirectory(): File? = writer?.stillsSourceDirectory()

    /**
     * Returns false when there is no writer.
     */
    fun deleteRecordingVideo(): Boolean = writer?.deleteRecordingVideo() ?: false

    /**
     * finish runs first; clearing the writer afterwards makes every export and preview call return
     * null until a new session is created.
     */
    fun discard() {
        finish()
        writer = null
        coordinateFrame.reset()
        latestPose = null
        queuedEvents.clear()
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // Failures are reported rather than thrown so the GL thread keeps running.
        try {
            backgroundRenderer.create()
        } catch (error: Throwable) {
            reportError("Could not initialize the AR camera preview: ${error.message}")
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        surfaceWidth = width.coerceAtLeast(1)
        surfaceHeight = height.coerceAtLeast(1)
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
    }

    override fun onDrawFrame(gl: GL10?) {
        // The buffer is cleared even while inactive, so a paused or failed survey shows black.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        synchronized(sessionLock) {
            // No frame is drawn until the camera texture exists and the survey is active.
            if (!active || backgroundRenderer.textureId < 0) return
            val activeSession = session ?: return
            try {
                // Falls back to ROTATION_0 while the view is not attached to a display.
                @Suppress("DEPRECATION")
                activeSession.setDisplayGeometry(
                    surfaceView?.display?.rotation ?: Surface.ROTATION_0,
                    surfaceWidth,
                    surfaceHeight,
                )
                // The texture name is set before every update so ARCore writes the camera image
                // into the renderer's texture.
                activeSession.setCameraTextureName(backgroundRenderer.textureId)
                val frame = activeSession.update()
                backgroundRenderer.draw(frame)
                processFrame(frame)
            } catch (_: CameraNotAvailableException) {
                // Clearing active stops further updates until start succeeds again.
                active = false
                reportError("ARCore lost access to the camera. Close other camera apps and retry.")
            } catch (error: Exception) {
                reportError("AR survey frame failed: ${error.message ?: error::class.java.simpleName}")
            }
        }
    }

    /**
     * Assigns the profile first because the configure helpers and failStart read it. The writer
     * starts with depth off and is updated once the chosen camera config shows whether depth is
     * supported.
     */
    private fun createSession(
        activity: Activity,
        metadata: SurveyMetadata,
        requestedProfile: ArCaptureProfile,
    ): Session {
        captureProfile = requestedProfile
        videoQuality = ""
        videoQualityBase = ""
        val features = if (requestedProfile == ArCaptureProfile.HIGH_QUALITY_SHARED_CAMERA) {
            EnumSet.of(Session.Feature.SHARED_CAMERA)
        } else {
            emptySet()
        }
        val created = if (features.isEmpty()) Session(activity) else Session(activity, features)
        session = created
        writer = SurveyBundleWriter(
            context.filesDir,
            metadata,
            eventTrackId,
            depthSupported = false,
            captureProfile = requestedProfile,
        )
        if (requestedProfile == ArCaptureProfile.LEGACY_ARCORE_DATASET) {
            // Picks the largest image area among back-facing 30 fps configs, multiplied as Long;
            // e.g. 1920×1080 = 2,073,600 beats 1280×720 = 921,600. With no match, the session
            // keeps its default config.
            val selected = cameraConfigs(created, CameraConfig.TargetFps.TARGET_FPS_30)
                .maxByOrNull { it.imageSize.width.toLong() * it.imageSize.height }
            selected?.let(created::setCameraConfig)
            configureSelectedCamera(created)
            videoQualityBase = "ARCore dataset recording"
            videoQuality = videoQualityBase
        } else {
            configureHighQualityCamera(activity, created)
        }
        writer?.updateDepthSupported(depthSupported)

        // All per-survey state is reset so a new session inherits no poses, anchors, counters or
        // tracking history.
        coordinateFrame.reset()
        liveAnchors.clear()
        anchorTracker.reset()
        lastAnchorSweepNs = 0L
        lastTrackingEventState = null
        latestPose = null
        latestTimestampNs = 0L
        lastDepthTimestampNs = 0L
        poseCount = 0
        depthFrameCount = 0
        depthEmptyStreak = 0
        return created
    }

    private fun cameraConfigs(created: Session, targetFps: CameraConfig.TargetFps) =
        created.getSupportedCameraConfigs(
            CameraConfigFilter(created)
                .setFacingDirection(CameraConfig.FacingDirection.BACK)
                .setTargetFps(EnumSet.of(targetFps)),
        )

    /**
     * Same filter as cameraConfigs but excluding configs that use a depth sensor, for the
     * shared-camera profile.
     */
    private fun sharedCameraConfigs(created: Session, targetFps: CameraConfig.TargetFps) =
        created.getSupportedCameraConfigs(
            CameraConfigFilter(created)
                .setFacingDirection(CameraConfig.FacingDirection.BACK)
                .setTargetFps(EnumSet.of(targetFps))
                .setDepthSensorUsage(
                    EnumSet.of(CameraConfig.DepthSensorUsage.DO_NOT_USE),
                ),
        )

    /**
     * Builds the resolution label from the active config and enables automatic depth only when the
     * session supports it, updating depthSupported as a side effect.
     */
    private fun configureSelectedCamera(created: Session) {
        val selectedConfig = created.cameraConfig
        cameraResolution = "${selectedConfig.imageSize.width}×${selectedConfig.imageSize.height} " +
            "@ ${selectedConfig.fpsRange}"
        created.configure(
            Config(created).apply {
                focusMode = Config.FocusMode.AUTO
                depthSupported = created.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
                depthMode = if (depthSupported) {
                    Config.DepthMode.AUTOMATIC
                } else {
                    Config.DepthMode.DISABLED
                }
            },
        )
    }

    /**
     * Tries each ranked attempt in turn: apply its camera config, reconfigure, build a recorder,
     * open it and start encoding. The first success becomes sharedCameraRecorder and returns;
     * otherwise the first three failure messages go into the thrown error.
     */
    private fun configureHighQualityCamera(activity: Activity, created: Session) {
        val attempts = highQualityCaptureAttempts(activity, created)
        if (attempts.isEmpty()) {
            error(
                "This phone exposes no 1080p-or-better Camera2 recording stream compatible with " +
                    "ARCore. Choose the legacy ARCore survey mode.",
            )
        }

        val failures = mutableListOf<String>()
        for (attempt in attempts) {
            created.cameraConfig = attempt.cameraConfig
            configureSelectedCamera(created)
            writer?.updateDepthSupported(depthSupported)
            // A texture id of zero or more exists only after onSurfaceCreated has run.
            if (backgroundRenderer.textureId >= 0) {
                created.setCameraTextureName(backgroundRenderer.textureId)
            }
            val recorder = runCatching {
                SharedCameraSurveyRecorder(
                    context = activity,
                    session = created,
                    plan = attempt.plan,
                    outputFile = requireNotNull(writer).mp4File,
                    orientationHintDegrees = SharedCameraSurveyRecorder.orientationHint(
                        activity,
                        attempt.plan.cameraId,
                    ),
                    onVideoFrame = { frame -> writer?.recordVideoFrame(frame) },
                    onObservedFps = { fps ->
                        videoQuality = "$videoQualityBase · actual ${"%.1f".format(Locale.US, fps)} fps"
                    },
                )
            }.getOrElse { failure ->
                failures += "${attempt.plan.label}: ${failure.message ?: failure.javaClass.simpleName}"
                // A recorder that cannot even be constructed is logged and the next attempt is
                // tried.
                continue
            }
            val openFailure = recorder.openAndConfigure()
            if (openFailure == null) {
                runCatching { recorder.startRecording() }.onFailure { failure ->
                    failures += "${attempt.plan.label}: encoder start failed: " +
                        (failure.message ?: failure.javaClass.simpleName)
                    // The half-started recorder is aborted before the next attempt reuses the
                    // camera.
                    recorder.abort()
                    continue
                }
                sharedCameraRecorder = recorder
                writer?.recordVideoInfo(recorder.info)
                videoQualityBase = recorder.info.statusLabel
                videoQuality = videoQualityBase
                return
            }
            failures += openFailure
            recorder.abort()
        }

        throw IllegalStateException(
            "The phone rejected every high-quality ARCore camera combination. Choose the legacy " +
                "ARCore survey mode. ${failures.take(3).joinToString(" ")}",
        )
    }

    /**
     * Collects 60 fps configs before 30 fps ones, removes duplicates by key, pairs their
     * capabilities with MediaRecorder outputs of each camera, and ranks the resulting plans. Plans
     * whose cameraKey matches no config are dropped.
     */
    private fun highQualityCaptureAttempts(
        activity: Activity,
        created: Session,
    ): List<HighQualityCaptureAttempt> {
        val configs = sharedCameraConfigs(created, CameraConfig.TargetFps.TARGET_FPS_60) +
            sharedCameraConfigs(created, CameraConfig.TargetFps.TARGET_FPS_30)
        val uniqueConfigs = configs.distinctBy(::cameraConfigKey)
        val capabilities = uniqueConfigs.map { config ->
            ArCameraCaptureCapability(
                key = cameraConfigKey(config),
                cameraId = config.cameraId,
                minimumFps = config.fpsRange.lower.toInt(),
                maximumFps = config.fpsRange.upper.toInt(),
                imageWidth = config.imageSize.width,
                imageHeight = config.imageSize.height,
            )
        }

        // Throws if the camera service is unavailable; the exception reaches start's generic
        // catch.
        val cameraManager = activity.getSystemService(CameraManager::class.java)!!
        val videoOutputs = uniqueConfigs.map { it.cameraId }.distinct().flatMap { cameraId ->
            val map = cameraManager
                .getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: return@flatMap emptyList()
            mediaRecorderOutputs(cameraId, map)
        }

        val cameraConfigByKey = uniqueConfigs.associateBy(::cameraConfigKey)
        val plans = planHighQualityCapture(capabilities, videoOutputs)
        // Plans distinct by camera, size and frame rate come first; the remaining alternates follow.
        val distinctPlans = plans.distinctBy { Triple(it.cameraId, it.width to it.height, it.framesPerSecond) }
        val distinctPlanSet = distinctPlans.toSet()
        // Example: plans A(cam 0, 1920×1080, 60), B(cam 0, 1920×1080, 60) and C(cam 0, 1920×1080,
        // 30) become [A, C, B]; at most 12 survive.
        return (distinctPlans + plans.filterNot { it in distinctPlanSet })
            .take(MAX_HIGH_QUALITY_ATTEMPTS)
            .mapNotNull { plan ->
                cameraConfigByKey[plan.cameraKey]?.let { config ->
                    HighQualityCaptureAttempt(config, plan)
                }
            }
    }

    /**
     * Derives each output's maximum rate from its minimum frame duration: 33,333,333 ns gives 30
     * fps and 16,666,667 ns gives 59 after truncation. A zero or failed lookup assumes 60.
     */
    private fun mediaRecorderOutputs(
        cameraId: String,
        map: StreamConfigurationMap,
    ) = map.getOutputSizes(MediaRecorder::class.java).orEmpty().map { size ->
        val nanosPerFrame = runCatching {
            map.getOutputMinFrameDuration(MediaRecorder::class.java, size)
        }.getOrDefault(0L)
        val maximumFps = if (nanosPerFrame > 0L) {
            (1_000_000_000.0 / nanosPerFrame).toInt().coerceAtLeast(1)
        } else {
            60
        }
        VideoOutputCapability(
            cameraId = cameraId,
            width = size.width,
            height = size.height,
            maximumFps = maximumFps,
        )
    }

    /**
     * Key combining camera id, image size, texture size and fps range, e.g.
     * "0:1920x1080:1920x1080:30-30"; it links plans back to their CameraConfig.
     */
    private fun cameraConfigKey(config: CameraConfig): String =
        "${config.cameraId}:" +
            "${config.imageSize.width}x${config.imageSize.height}:" +
            "${config.textureSize.width}x${config.textureSize.height}:" +
            "${config.fpsRange.lower.toInt()}-${config.fpsRange.upper.toInt()}"

    /**
     * Auto-stop on pause is off so pausing between survey windows keeps writing the same dataset;
     * the event track lets recordTrackData payloads land in the MP4.
     */
    private fun startRecording(currentSession: Session, bundle: SurveyBundleWriter) {
        val eventTrack = Track(currentSession)
            .setId(eventTrackId)
            .setMimeType(EVENT_TRACK_MIME_TYPE)
        val config = RecordingConfig(currentSession)
            .setMp4DatasetUri(Uri.fromFile(bundle.mp4File))
            .setAutoStopOnPause(false)
            .addTrack(eventTrack)
        currentSession.startRecording(config)
    }

    private fun processFrame(frame: Frame) {
        // Skips frames without a timestamp and repeats of the last one, so each camera image
        // yields at most one pose.
        if (frame.timestamp == 0L || frame.timestamp == latestTimestampNs) return
        latestTimestampNs = frame.timestamp
        val camera = frame.camera
        // While not tracking, no pose is written; the state change is recorded and status is
        // published on every such frame.
        if (camera.trackingState != TrackingState.TRACKING) {
            recordTrackingTransition(
                timestampNs = frame.timestamp,
                state = camera.trackingState.name,
                reason = camera.trackingFailureReason.name,
            )
            publishStatus(
                trackingState = camera.trackingState.name,
                trackingFailureReason = camera.trackingFailureReason.name,
                statusSource = "camera",
            )
            return
        }

        val rawPose = camera.pose
        val localizedPose = coordinateFrame.localize(rawPose)
        val translation = localizedPose.translation
        val rotation = localizedPose.rotationQuaternion
        // forward is the camera's -Z axis. mapY flips z so looking forward is +Y, and heading is
        // measured from +Y toward +X: forward (0,0,-1) gives atan2(0, 1) = 0, forward (1,0,0)
        // gives π/2.
        val forward = localizedPose.rotateVector(floatArrayOf(0f, 0f, -1f))
        val mapX = translation[0].toDouble()
        val mapY = (-translation[2]).toDouble()
        val headingRadians = atan2(forward[0].toDouble(), -forward[2].toDouble())

        recordCameraInfo(frame)
        // Returns the center depth in millimetres, or null when depth is off, not due or not yet
        // available.
        val depth16mm = captureDepthIfDue(frame)

        val pose = SurveyPoseRecord(
            timestampNs = frame.timestamp,
            x = translation[0],
            y = translation[1],
            z = translation[2],
            qx = rotation[0],
            qy = rotation[1],
            qz = rotation[2],
            qw = rotation[3],
            mapX = mapX,
            mapY = mapY,
            headingRadians = headingRadians,
            trackingState = camera.trackingState.name,
            centerDepthMm = depth16mm,
        )
        latestPose = pose
        writer?.recordPose(pose)
        poseCount++

        recordTrackingTransition(frame.timestamp, TrackingState.TRACKING.name, "NONE")
        // Events drain after the pose is set, so each one carries this frame's position.
        drainEvents(frame, pose)
        sweepAnchorsIfDue(frame)

        // A snapshot is posted for every tracked frame.
        mainHandler.post {
            onSnapshot(TrackingSnapshot(mapX, mapY, headingRadians, poseCount))
        }
        // Status goes out every 15th pose to limit main-thread posts.
        if (poseCount % STATUS_EVERY_POSES == 0) {
            publishStatus(
                trackingState = camera.trackingState.name,
                trackingFailureReason = camera.trackingFailureReason.name,
                statusSource = "camera",
            )
        }
    }

    private fun captureDepthIfDue(frame: Frame): Int? {
        // lastDepthTimestampNs advances only after an image is acquired, so a
        // NotYetAvailableException retries on the next frame.
        if (!depthSupported || frame.timestamp - lastDepthTimestampNs < DEPTH_INTERVAL_NS) {
            return null
        }
        return try {
            frame.acquireDepthImage16Bits().use { image ->
                val plane = image.planes.first()
                // A duplicate buffer lets getShort read without touching the image buffer's own
                // position and byte order.
                val buffer = plane.buffer.duplicate().order(ByteOrder.nativeOrder())
                val centerX = image.width / 2
                val centerY = image.height / 2
                // Example: a 160×120 image with rowStride 320 and pixelStride 2 reads the center
                // (80, 60) at 60·320 + 80·2 = 19,360; both bytes must lie below the limit.
                val offset = centerY * plane.rowStride + centerX * plane.pixelStride
                val center = if (offset + 1 < buffer.limit()) {
                    // Masking reads the 16-bit sample as unsigned.
                    buffer.getShort(offset).toInt() and 0xffff
                } else {
                    null
                }
                writer?.recordDepth(frame.timestamp, image)
                depthFrameCount++
                val hasRange = center?.let { it > 0 } == true
                // A missing or zero center depth lengthens the empty streak; any positive value
                // resets it.
                depthEmptyStreak = if (hasRange) 0 else depthEmptyStreak + 1
                lastDepthTimestampNs = frame.timestamp
                publishStatus(
                    trackingState = frame.camera.trackingState.name,
                    trackingFailureReason = frame.camera.trackingFailureReason.name,
                    statusSource = "camera",
                )
                center
            }
        } catch (_: NotYetAvailableException) {
            null
        }
    }

    /**
     * Camera intrinsics are written on every tracked frame.
     */
    private fun recordCameraInfo(frame: Frame): SurveyCameraInfo {
        val values = frame.camera.imageIntrinsics
        val focal = values.focalLength
        val principal = values.principalPoint
        val dimensions = values.imageDimensions
        val info = SurveyCameraInfo(
            imageWidth = dimensions[0],
            imageHeight = dimensions[1],
            fx = focal[0],
            fy = focal[1],
            cx = principal[0],
            cy = principal[1],
        )
        writer?.recordCameraInfo(info)
        return info
    }

    private fun reportError(message: String) {
        mainHandler.post { onError(message) }
    }

    /** Main-thread publication: callbacks never run inside ARCore's native update. */
    private fun publishStatus(
        trackingState: String,
        recording: Boolean = active,
        trackingFailureReason: String = "NONE",
        statusSource: String = "session",
    ) {
        // The status is built on the calling thread, so the posted callback sees the counters as
        // they were at this call.
        val status = ArSurveyStatus(
            trackingState = trackingState,
            trackingFailureReason = trackingFailureReason,
            statusSource = statusSource,
            depthSupported = depthSupported,
            depthFrames = depthFrameCount,
            depthEmptyStreak = depthEmptyStreak,
            poseCount = poseCount,
            cameraResolution = cameraResolution,
            captureProfile = captureProfile,
            videoQuality = videoQuality,
            recording = recording,
            surveyId = writer?.surveyId.orEmpty(),
        )
        mainHandler.post { onStatus(status) }
    }

    /**
     * Each event goes to the writer and, on a best-effort basis, as JSON into the dataset event
     * track; encoding or track-write failures are swallowed so draining continues.
     */
    private fun drainEvents(frame: Frame, pose: SurveyPoseRecord) {
        while (true) {
            val pending = queuedEvents.poll() ?: return
            val record = SurveyEventRecord(
                kind = pending.kind,
                label = pending.label,
                nodeId = pending.nodeId,
                timestampNs = frame.timestamp,
                mapX = pose.mapX,
                mapY = pose.mapY,
                headingRadians = pose.headingRadians,
            )
            writer?.recordEvent(record)
            runCatching {
                val payload = eventJson.encodeToString(
                    SurveyEventRecord.serializer(),
                    record,
                ).toByteArray(Charsets.UTF_8)
                frame.recordTrackData(eventTrackId, ByteBuffer.wrap(payload))
            }
            val nodeId = pending.nodeId
            // Only map_node: events that carry a node id get an anchor at the current camera pose.
            if (nodeId != null && pending.kind.startsWith("map_node:")) {
                dropNodeAnchor(nodeId, frame)
            }
        }
    }

    /** Records a tracking_state event on each state change once tracking has first started. */
    private fun recordTrackingTransition(timestampNs: Long, state: String, reason: String) {
        // Example: LIMITED at startup records nothing; TRACKING then arms the tracker silently; a
        // later PAUSED with reason INSUFFICIENT_LIGHT records "PAUSED INSUFFICIENT_LIGHT", and
        // returning to TRACKING records "TRACKING".
        if (lastTrackingEventState == state) return
        if (lastTrackingEventState == null) {
            if (state == TrackingState.TRACKING.name) {
                lastTrackingEventState = state
            }
            return
        }
        lastTrackingEventState = state
        // On loss of tracking this is the last tracked pose; on regaining it, processFrame has
        // already stored the new pose.
        val pose = latestPose
        writer?.recordEvent(
            SurveyEventRecord(
                kind = "tracking_state",
                label = if (reason == "NONE") state else "$state $reason",
                timestampNs = timestampNs,
                mapX = pose?.mapX,
                mapY = pose?.mapY,
                headingRadians = pose?.headingRadians,
            ),
        )
    }

    /** Anchors a map node at the current camera pose so later observations show how
     * ARCore refined its position. */
    private fun dropNodeAnchor(nodeId: String, frame: Frame) {
        val activeSession = session ?: return
        // Anchor creation proceeds only when the tracker accepts registration of this node id; a
        // failed createAnchor undoes that registration.
        if (!anchorTracker.register(nodeId)) return
        val anchor = runCatching { activeSession.createAnchor(frame.camera.pose) }.getOrNull()
            ?: run {
                anchorTracker.remove(nodeId)
                return
            }
        liveAnchors[nodeId] = anchor
        recordAnchorObservation(nodeId, anchor.observe(), frame.timestamp, "created")
        // If the tracker names a node to evict, that anchor is recorded as detached and released.
        anchorTracker.evictionCandidate()?.let { detachAnchor(it, frame.timestamp) }
    }

    /** At most once per second, writes each live anchor's observation when the
     * tracker reports that it changed. */
    private fun sweepAnchorsIfDue(frame: Frame) {
        if (liveAnchors.isEmpty()) return
        if (frame.timestamp - lastAnchorSweepNs < ANCHOR_SWEEP_INTERVAL_NS) return
        lastAnchorSweepNs = frame.timestamp
        liveAnchors.forEach { (nodeId, anchor) ->
            val observation = anchor.observe()
            if (anchorTracker.observationChanged(nodeId, observation)) {
                recordAnchorObservation(nodeId, observation, frame.timestamp, "update")
            }
        }
    }

    /** Session end: writes every anchor's final ARCore-refined position, then detaches it. */
    private fun harvestFinalAnchors() {
        if (liveAnchors.isEmpty()) return
        // Final records are stamped one nanosecond after the last processed frame, keeping them
        // after that frame's observations.
        val stamp = latestTimestampNs + 1L
        liveAnchors.forEach { (nodeId, anchor) ->
            recordAnchorObservation(nodeId, anchor.observe(), stamp, "final")
            runCatching { anchor.detach() }
        }
        liveAnchors.clear()
        anchorTracker.reset()
        lastAnchorSweepNs = 0L
    }

    private fun detachAnchor(nodeId: String, timestampNs: Long) {
        // Unknown node ids are ignored.
        val anchor = liveAnchors.remove(nodeId) ?: return
        recordAnchorObservation(nodeId, anchor.observe(), timestampNs, "detached")
        runCatching { anchor.detach() }
        anchorTracker.remove(nodeId)
    }

    private fun recordAnchorObservation(nodeId: String, observation: AnchorObservation, timestampNs: Long, kind: String) {
        writer?.recordAnchor(
            SurveyAnchorRecord(
                anchorId = nodeId,
                nodeId = nodeId,
                kind = kind,
                timestampNs = timestampNs,
                x = observation.x,
                y = observation.y,
                z = observation.z,
                qx = observation.qx,
                qy = observation.qy,
                qz = observation.qz,
                qw = observation.qw,
                trackingState = observation.trackingState,
            ),
        )
        // The tracker is told what was written so later sweeps can compare against it.
        anchorTracker.markWritten(nodeId, observation)
    }

    /**
     * Anchor poses go through the same coordinateFrame as camera poses, so both share one
     * coordinate frame.
     */
    private fun Anchor.observe(): AnchorObservation {
        val localizedPose = coordinateFrame.localize(pose)
        val translation = localizedPose.translation
        val rotation = localizedPose.rotationQuaternion
        return AnchorObservation(
            x = translation[0],
            y = translation[1],
            z = translation[2],
            qx = rotation[0],
            qy = rotation[1],
            qz = rotation[2],
            qw = rotation[3],
            trackingState = trackingState.name,
        )
    }

    /**
     * Used when no frame will come: events take the last pose's timestamp and position, or nulls
     * if tracking never started.
     */
    private fun drainPendingEventsWithoutFrame() {
        val pose = latestPose
        while (true) {
            val pending = queuedEvents.poll() ?: return
            writer?.recordEvent(
                SurveyEventRecord(
                    kind = pending.kind,
                    label = pending.label,
                    nodeId = pending.nodeId,
                    timestampNs = pose?.timestampNs,
                    mapX = pose?.mapX,
                    mapY = pose?.mapY,
                    headingRadians = pose?.headingRadians,
                ),
            )
        }
    }

    /**
     * Full teardown for a failed fresh start; each close is guarded so one failure does not skip
     * the rest, and the writer's result is discarded.
     */
    private fun failStart(message: String, error: Throwable): ArSurveyStartResult.Failed {
        sharedCameraRecorder?.abort()
        sharedCameraRecorder = null
        runCatching { session?.close() }
        runCatching { writer?.finish() }
        session = null
        writer = null
        active = false
        return ArSurveyStartResult.Failed("$message (${error.javaClass.simpleName})")
    }

    /**
     * Keeps the session and writer so the unfinished survey can be resumed.
     */
    private fun failResume(message: String, error: Throwable): ArSurveyStartResult.Failed {
        // Keep the session and writer so the unfinished survey can be resumed.
        sharedCameraRecorder?.pauseRecording()
        sharedCameraRecorder?.closeCamera()
        active = false
        publishStatus("INTERRUPTED")
        return ArSurveyStartResult.Failed(
            "$message The unfinished survey is still saved and can be resumed. " +
                "(${error.javaClass.simpleName})",
        )
    }

    /**
     * Matches on exception class simple names, e.g. UnavailableDeviceNotCompatibleException, to
     * pick a user-facing message.
     */
    private fun arCoreErrorMessage(error: Exception): String = when {
        error::class.java.simpleName.contains("UnavailableDeviceNotCompatible") ->
            "This phone is not certified for Google Play Services for AR."
        error::class.java.simpleName.contains("UnavailableUserDeclinedInstallation") ->
            "Google Play Services for AR is required for an AR survey."
        error::class.java.simpleName.contains("SecurityException") ->
            "Camera permission is required for an AR survey."
        else -> "Could not start ARCore: ${error.message ?: error::class.java.simpleName}"
    }

    companion object {
        /**
         * At 30 fps, 15 poses is one status update every half second.
         */
        private const val STATUS_EVERY_POSES = 15
        /**
         * Depth is sampled at most every 0.5 s of frame time.
         */
        private const val DEPTH_INTERVAL_NS = 500_000_000L
        /** Anchor observation sweeps run at most once per second. */
        private const val ANCHOR_SWEEP_INTERVAL_NS = 1_000_000_000L
        /** Upper bound on shared-camera capture plans tried per session. */
        private const val MAX_HIGH_QUALITY_ATTEMPTS = 12
        /**
         * Must stay stable across pause and resume, since the same track id tags every recorded
         * event payload.
         */
        const val EVENT_TRACK_UUID = "e14a8e7d-7e9b-4f19-9b50-e8039b35c4cc"
        const val EVENT_TRACK_MIME_TYPE = "application/vnd.torvarix.survey-event+json"
    }
}
