/*
 * Describes one mapping survey as a kotlinx-serializable record with snake_case JSON keys. Depth
 * support and the depth-frame, pose and event counts have no defaults and must be passed in.
 * Anchors default to zero, and camera, video and GPS origin default to null.
 */
package com.torvarix.app.mapping

import android.os.Build
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated per instance, so decoding JSON that lacks device or android_api fills
 * them from the decoding phone's Build values. The frame string states map_y = -world z, so a
 * world z of -3 gives map_y 3.
 */
@Serializable
data class SurveyManifest(
    @SerialName("format_version") val formatVersion: Int = 2,
    @SerialName("survey_id") val surveyId: String,
    @SerialName("store_id") val storeId: Long,
    @SerialName("store_name") val storeName: String,
    val floor: String,
    @SerialName("capture_method") val captureMethod: String = "arcore_admin",
    @SerialName("camera_capture_profile") val cameraCaptureProfile: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("finished_at") val finishedAt: String? = null,
    val device: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
    @SerialName("android_api") val androidApi: Int = Build.VERSION.SDK_INT,
    @SerialName("arcore_mp4") val arcoreMp4: String = "session.mp4",
    @SerialName("event_track_uuid") val eventTrackUuid: String,
    @SerialName("coordinate_frame") val coordinateFrame: String =
        "origin=first tracked camera position; axes=ARCore gravity-aligned world; +y=world up; map_x=world x; map_y=-world z",
    @SerialName("depth_supported") val depthSupported: Boolean,
    @SerialName("depth_frame_count") val depthFrameCount: Int,
    @SerialName("pose_count") val poseCount: Int,
    @SerialName("event_count") val eventCount: Int,
    @SerialName("anchor_count") val anchorCount: Int = 0,
    val camera: SurveyCameraInfo? = null,
    val video: SurveyVideoInfo? = null,
    @SerialName("gps_origin") val gpsOrigin: SurveyEventRecord? = null
)
