// Stand-in for the parts of ARCore (com.google.ar.core, served and kept on the class path) that
// need the phone: the native SDK and Google Play Services for AR. Robolectric instruments ARCore's
// package and routes the members the app calls to these shadows (robolectric.properties); they
// play the walk file that the run names (ArWalk.kt) as the device's camera and tracking. Without a
// named walk there is no AR device: the install check answers "not compatible".
package com.torvarix.stubs.arcore

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Range
import android.util.Size
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import com.google.ar.core.RecordingConfig
import com.google.ar.core.RecordingStatus
import com.google.ar.core.Session
import com.google.ar.core.Track
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.RecordingFailedException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnsupportedConfigurationException
import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.EnumSet
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(value = ArCoreApk::class, isInAndroidSdk = false)
class ShadowArCoreApk {
    /**
     * Unlike ARCore, which can answer INSTALL_REQUESTED and prompt to install or update Google
     * Play Services for AR, this stub ignores userRequestedInstall and answers INSTALLED whenever
     * a walk is named.
     */
    @Implementation
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): ArCoreApk.InstallStatus {
        ArWalk.named() ?: throw UnavailableDeviceNotCompatibleException(
            "No AR walk is named (system property ${ArWalk.PROPERTY}).",
        )
        return ArCoreApk.InstallStatus.INSTALLED
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ArCoreApk = Shadow.newInstanceOf(ArCoreApk::class.java)
    }
}

@Implements(value = Session::class, isInAndroidSdk = false)
class ShadowSession {
    private lateinit var walk: ArWalk
    private lateinit var configs: List<CameraConfig>
    private var selectedConfig: CameraConfig? = null
    private var depthMode = Config.DepthMode.DISABLED
    private var resumed = false
    private var index = -1
    private var recorder: ArWalk.Recorder? = null
    private var autoStopOnPause = true
    private var displayGeometry = emptyList<Int>()
    private var displayGeometryChanged = false

    @Implementation
    fun __constructor__(context: Context) = open()

    @Implementation
    fun __constructor__(context: Context, features: Set<Session.Feature>) = open()

    private fun open() {
        val file = ArWalk.named() ?: throw UnavailableDeviceNotCompatibleException("No AR walk is named.")
        walk = ArWalk.read(file)
        val header = walk.header
        configs = listOf(
            Shadow.newInstanceOf(CameraConfig::class.java).also { config ->
                Shadow.extract<ShadowCameraConfig>(config).header = header
            },
        )
    }

    /**
     * This stub only ever offers the one config built from the walk's header, whereas ARCore lists
     * each configuration the device's camera supports.
     */
    @Implementation
    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> {
        val wanted = Shadow.extract<ShadowCameraConfigFilter>(filter)
        return configs.filter { config ->
            val fps = Shadow.extract<ShadowCameraConfig>(config).getFpsRange().upper
            // The walk's camera faces back and estimates depth from motion, with no depth sensor.
            wanted.facing != CameraConfig.FacingDirection.FRONT &&
                (wanted.targetFps == null || wanted.targetFps!!.any { it.name == "TARGET_FPS_$fps" }) &&
                (wanted.depthSensorUsage == null || CameraConfig.DepthSensorUsage.DO_NOT_USE in wanted.depthSensorUsage!!)
        }
    }

    @Implementation
    fun setCameraConfig(config: CameraConfig) {
        require(config in configs) { "The camera config is not one of this session's." }
        selectedConfig = config
    }

    @Implementation
    fun getCameraConfig(): CameraConfig = selectedConfig ?: configs.first()

    @Implementation
    fun isDepthModeSupported(mode: Config.DepthMode): Boolean =
        mode == Config.DepthMode.DISABLED || walk.header.depthSupported

    @Implementation
    fun configure(config: Config) {
        val mode = Shadow.extract<ShadowConfig>(config).getDepthMode()
        if (!isDepthModeSupported(mode)) throw UnsupportedConfigurationException("Depth mode $mode is not supported.")
        depthMode = mode
    }

    @Implementation
    fun resume() {
        resumed = true
    }

    @Implementation
    fun pause() {
        resumed = false
        if (autoStopOnPause) stopRecording()
    }

    @Implementation
    fun close() {
        resumed = false
        stopRecording()
    }

    @Implementation
    fun startRecording(config: RecordingConfig) {
        if (recorder != null) throw RecordingFailedException("A recording is already running.")
        val recording = Shadow.extract<ShadowRecordingConfig>(config)
        val path = recording.datasetUri?.path ?: throw RecordingFailedException("No dataset URI was set.")
        val tracks = recording.tracks.map { Shadow.extract<ShadowTrack>(it) }.associate { it.id to it.mimeType }
        recorder = ArWalk.Recorder(File(path), walk.header, tracks)
        autoStopOnPause = recording.autoStopOnPause
    }

    @Implementation
    fun stopRecording() {
        recorder?.close()
        recorder = null
    }

    /**
     * This stub never reports IO_ERROR, which ARCore gives when writing the dataset fails; here
     * the status only shows whether a recorder is open.
     */
    @Implementation
    fun getRecordingStatus(): RecordingStatus = if (recorder != null) RecordingStatus.OK else RecordingStatus.NONE

    @Implementation
    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        val geometry = listOf(rotation, width, height)
        if (geometry != displayGeometry) displayGeometryChanged = true
        displayGeometry = geometry
    }

    /**
     * ARCore's update() writes each camera image into the texture named here; this stub ignores
     * the name and fills no texture.
     */
    @Implementation
    fun setCameraTextureName(textureId: Int) = Unit

    /** The next camera frame of the walk; at its end the last frame stays on screen. */
    @Implementation
    fun update(): Frame {
        if (!resumed) throw SessionPausedException()
        // Each call moves exactly one walk frame, whatever time has passed, unlike ARCore, which
        // hands out the latest camera frame; past the end the same frame and timestamp keep coming
        // back.
        val next = (index + 1).coerceAtMost(walk.frames.lastIndex)
        if (next != index) recorder?.frame(walk.frames[next])
        index = next
        return Shadow.newInstanceOf(Frame::class.java).also { frame ->
            Shadow.extract<ShadowFrame>(frame).apply {
                data = walk.frames[index]
                header = walk.header
                depthEnabled = depthMode != Config.DepthMode.DISABLED
                geometryChanged = displayGeometryChanged
                trackRecorder = recorder
            }
            displayGeometryChanged = false
        }
    }

    /** Anchors stay where they were made: the walk has no map refinement to move them. */
    @Implementation
    fun createAnchor(pose: Pose): Anchor = Shadow.newInstanceOf(Anchor::class.java).also { anchor ->
        Shadow.extract<ShadowAnchor>(anchor).anchorPose = pose
    }
}

@Implements(value = CameraConfig::class, isInAndroidSdk = false)
class ShadowCameraConfig {
    lateinit var header: ArWalkHeader

    @Implementation
    fun getCameraId(): String = header.cameraId

    @Implementation
    fun getImageSize(): Size = Size(header.imageWidth, header.imageHeight)

    /**
     * ARCore's GPU texture size can differ from its CPU image size; here both are the header's
     * image size.
     */
    @Implementation
    fun getTextureSize(): Size = Size(header.imageWidth, header.imageHeight)

    @Implementation
    fun getFpsRange(): Range<Int> = Range(header.fps, header.fps)
}

@Implements(value = CameraConfigFilter::class, isInAndroidSdk = false)
class ShadowCameraConfigFilter {
    @RealObject
    private lateinit var real: CameraConfigFilter
    @JvmField var facing: CameraConfig.FacingDirection? = null
    @JvmField var targetFps: EnumSet<CameraConfig.TargetFps>? = null
    @JvmField var depthSensorUsage: EnumSet<CameraConfig.DepthSensorUsage>? = null

    @Implementation
    fun __constructor__(session: Session) = Unit

    @Implementation
    fun setFacingDirection(direction: CameraConfig.FacingDirection): CameraConfigFilter = real.also { facing = direction }

    @Implementation
    fun setTargetFps(fps: EnumSet<CameraConfig.TargetFps>): CameraConfigFilter = real.also { targetFps = fps }

    @Implementation
    fun setDepthSensorUsage(usage: EnumSet<CameraConfig.DepthSensorUsage>): CameraConfigFilter =
        real.also { depthSensorUsage = usage }
}

@Implements(value = Config::class, isInAndroidSdk = false)
class ShadowConfig {
    @RealObject
    private lateinit var real: Config
    private var depthMode = Config.DepthMode.DISABLED

    @Implementation
    fun __constructor__(session: Session) = Unit

    /** The walk's frames are already taken, so any focus mode is accepted as it is. */
    @Implementation
    fun setFocusMode(mode: Config.FocusMode): Config = real

    @Implementation
    fun getDepthMode(): Config.DepthMode = depthMode

    @Implementation
    fun setDepthMode(mode: Config.DepthMode): Config = real.also { depthMode = mode }
}

@Implements(value = RecordingConfig::class, isInAndroidSdk = false)
class ShadowRecordingConfig {
    @RealObject
    private lateinit var real: RecordingConfig
    @JvmField var datasetUri: Uri? = null
    @JvmField var autoStopOnPause = true
    @JvmField val tracks = mutableListOf<Track>()

    @Implementation
    fun __constructor__(session: Session) = Unit

    @Implementation
    fun setMp4DatasetUri(uri: Uri): RecordingConfig = real.also { datasetUri = uri }

    @Implementation
    fun setAutoStopOnPause(stop: Boolean): RecordingConfig = real.also { autoStopOnPause = stop }

    @Implementation
    fun addTrack(track: Track): RecordingConfig = real.also { tracks += track }
}

@Implements(value = Track::class, isInAndroidSdk = false)
class ShadowTrack {
    @RealObject
    private lateinit var real: Track
    @JvmField var id: UUID? = null
    @JvmField var mimeType: String? = null

    @Implementation
    fun __constructor__(session: Session) = Unit

    @Implementation
    fun setId(trackId: UUID): Track = real.also { id = trackId }

    @Implementation
    fun setMimeType(type: String): Track = real.also { mimeType = type }
}

@Implements(value = Frame::class, isInAndroidSdk = false)
class ShadowFrame {
    lateinit var data: ArWalkFrame
    lateinit var header: ArWalkHeader
    var depthEnabled = false
    var geometryChanged = false
    var trackRecorder: ArWalk.Recorder? = null
    private val cameraInstance by lazy {
        Shadow.newInstanceOf(Camera::class.java).also { Shadow.extract<ShadowCamera>(it).frame = this }
    }

    @Implementation
    fun getTimestamp(): Long = data.timestampNs

    @Implementation
    fun getCamera(): Camera = cameraInstance

    @Implementation
    fun hasDisplayGeometryChanged(): Boolean = geometryChanged

    /** Screen (normalized device) coordinates to camera texture coordinates, image unrotated. */
    @Implementation
    fun transformCoordinates2d(
        inputType: Coordinates2d,
        input: FloatBuffer,
        outputType: Coordinates2d,
        output: FloatBuffer,
    ) {
        // Any other pair of coordinate types throws IllegalArgumentException in this stub, while
        // ARCore converts between all its Coordinates2d types.
        require(inputType == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES && outputType == Coordinates2d.TEXTURE_NORMALIZED)
        while (input.remaining() >= 2) {
            output.put((input.get() + 1f) / 2f)
            output.put((1f - input.get()) / 2f)
        }
    }

    @Implementation
    fun acquireDepthImage16Bits(): Image {
        check(depthEnabled) { "Depth mode is disabled." }
        val depth = data.depth ?: throw NotYetAvailableException("No depth for this frame yet.")
        return PlayedDepthImage(data.timestampNs, depth)
    }

    @Implementation
    fun recordTrackData(trackId: UUID, data: ByteBuffer) {
        val recorder = trackRecorder ?: throw IllegalStateException("The session is not recording.")
        val bytes = ByteArray(data.remaining()).also { data.duplicate().get(it) }
        recorder.trackData(this.data.timestampNs, trackId, bytes)
    }
}

@Implements(value = Camera::class, isInAndroidSdk = false)
class ShadowCamera {
    lateinit var frame: ShadowFrame

    @Implementation
    fun getTrackingState(): TrackingState = TrackingState.valueOf(frame.data.trackingState)

    @Implementation
    fun getTrackingFailureReason(): TrackingFailureReason = TrackingFailureReason.valueOf(frame.data.failureReason)

    @Implementation
    fun getPose(): Pose = frame.data.pose.toFloatArray().let { Pose(it.copyOfRange(0, 3), it.copyOfRange(3, 7)) }

    @Implementation
    fun getImageIntrinsics(): CameraIntrinsics = Shadow.newInstanceOf(CameraIntrinsics::class.java).also {
        Shadow.extract<ShadowCameraIntrinsics>(it).header = frame.header
    }
}

@Implements(value = CameraIntrinsics::class, isInAndroidSdk = false)
class ShadowCameraIntrinsics {
    lateinit var header: ArWalkHeader

    @Implementation
    fun getFocalLength(): FloatArray = floatArrayOf(header.fx, header.fy)

    @Implementation
    fun getPrincipalPoint(): FloatArray = floatArrayOf(header.cx, header.cy)

    @Implementation
    fun getImageDimensions(): IntArray = intArrayOf(header.imageWidth, header.imageHeight)
}

@Implements(value = Anchor::class, isInAndroidSdk = false)
class ShadowAnchor {
    lateinit var anchorPose: Pose
    private var state = TrackingState.TRACKING

    @Implementation
    fun getPose(): Pose = anchorPose

    @Implementation
    fun getTrackingState(): TrackingState = state

    @Implementation
    fun detach() {
        state = TrackingState.STOPPED
    }
}
