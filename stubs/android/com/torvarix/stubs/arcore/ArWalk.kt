// Stand-in for the AR device behind ARCore: the camera and its tracking. A walk file, named by
// the run in the system property com.torvarix.app.AR_WALK, holds what the device would have seen:
// a header line (camera intrinsics, frame rate, whether depth is estimated, how far the pictures
// turn clockwise to stand upright, 90 for a phone held in portrait) and one line per camera
// frame (timestamp, tracking state, camera pose in ARCore world axes, optional DEPTH16 image,
// optional camera picture). ArCoreShadows.kt plays it through ARCore's own classes; a recording
// ARCore session writes its dataset in the same format, so a recorded survey can be walked again.
// Each recorded frame carries a picture: the walk frame's own, else the one the camera stand-in
// sees (com.torvarix.app.CAMERA_IMAGE); RecordingVideo.kt decodes them as the recording's video.
//
//   {"image_width":640,"image_height":480,"fx":500,"fy":500,"cx":320,"cy":240,"fps":30,"depth_supported":true,
//    "rotation_degrees":90}
//   {"timestamp_ns":1000000,"tracking_state":"TRACKING","pose":[tx,ty,tz,qx,qy,qz,qw],
//    "depth":{"width":64,"height":48,"mm":"<base64 of width*height little-endian uint16 millimetres>"},
//    "image":"<base64 of a PNG or JPEG file>"}
package com.torvarix.stubs.arcore

import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.StandInCamera
import java.io.BufferedWriter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject

@Serializable
data class ArWalkHeader(
    @SerialName("camera_id") val cameraId: String = "0",
    @SerialName("image_width") val imageWidth: Int,
    @SerialName("image_height") val imageHeight: Int,
    val fx: Float,
    val fy: Float,
    val cx: Float,
    val cy: Float,
    val fps: Int = 30,
    @SerialName("depth_supported") val depthSupported: Boolean = true,
    /** A recording's video track carries it as its rotation. */
    @SerialName("rotation_degrees") val rotationDegrees: Int = 0,
)

@Serializable
data class ArWalkDepth(val width: Int, val height: Int, val mm: String) {
    fun bytes(): ByteArray = Base64.getDecoder().decode(mm)
}

@Serializable
data class ArWalkFrame(
    @SerialName("timestamp_ns") val timestampNs: Long,
    @SerialName("tracking_state") val trackingState: String = "TRACKING",
    @SerialName("failure_reason") val failureReason: String = "NONE",
    /** Camera pose: translation x, y, z then rotation qx, qy, qz, qw. */
    val pose: List<Float>,
    val depth: ArWalkDepth? = null,
    /** The camera's picture at this frame: a PNG or JPEG file, base64. */
    val image: String? = null,
)

class ArWalk(val header: ArWalkHeader, val frames: List<ArWalkFrame>) {
    /** Writes a recording session's dataset: the header, each frame played, and track data. */
    class Recorder(
        file: File,
        header: ArWalkHeader,
        private val tracks: Map<UUID?, String?>,
    ) : AutoCloseable {
        private val out: BufferedWriter = file.apply { parentFile?.mkdirs() }.bufferedWriter()

        init {
            out.appendLine(json.encodeToString(ArWalkHeader.serializer(), header))
        }

        fun frame(frame: ArWalkFrame) {
            val picture = frame.image ?: System.getProperty(StandInCamera.IMAGE_PROPERTY)
                ?.let(::File)?.takeIf { it.isFile }?.let { Base64.getEncoder().encodeToString(it.readBytes()) }
            out.appendLine(json.encodeToString(ArWalkFrame.serializer(), frame.copy(image = picture)))
        }

        fun trackData(timestampNs: Long, trackId: UUID, data: ByteArray) {
            out.appendLine(
                buildJsonObject {
                    put("timestamp_ns", timestampNs)
                    put("track_id", trackId.toString())
                    put("mime_type", tracks[trackId])
                    put("data", Base64.getEncoder().encodeToString(data))
                }.toString(),
            )
        }

        override fun close() = out.close()
    }

    companion object {
        const val PROPERTY = "com.torvarix.app.AR_WALK"
        private val json = Json { ignoreUnknownKeys = true }

        fun named(): File? = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)

        fun read(file: File): ArWalk {
            val lines = file.readLines().filter { it.isNotBlank() }
            require(lines.isNotEmpty()) { "The AR walk $file is empty." }
            val header = json.decodeFromString(ArWalkHeader.serializer(), lines.first())
            val frames = lines.drop(1)
                .map { json.parseToJsonElement(it).jsonObject }
                .filter { "pose" in it }
                .map { json.decodeFromJsonElement(ArWalkFrame.serializer(), it as JsonObject) }
                .sortedBy { it.timestampNs }
            require(frames.isNotEmpty()) { "The AR walk $file has no frames." }
            return ArWalk(header, frames)
        }
    }
}

/** A walk frame's depth as ARCore hands it out: one DEPTH16 plane, little-endian millimetres. */
class PlayedDepthImage(private val timestampNs: Long, depth: ArWalkDepth) : Image() {
    private val width = depth.width
    private val height = depth.height
    private val plane = object : Plane() {
        private val buffer = ByteBuffer.wrap(depth.bytes()).order(ByteOrder.LITTLE_ENDIAN)
        override fun getRowStride(): Int = width * 2
        override fun getPixelStride(): Int = 2
        override fun getBuffer(): ByteBuffer = buffer
    }
    private var closed = false

    override fun getFormat(): Int = ImageFormat.DEPTH16
    override fun getWidth(): Int = width
    override fun getHeight(): Int = height
    override fun getTimestamp(): Long = timestampNs
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Plane> {
        check(!closed) { "The depth image is closed." }
        return arrayOf(plane)
    }
    override fun close() {
        closed = true
    }
}
