/*
 * Describes one video frame's timing and camera metadata as a kotlinx.serialization record, with
 * each property tied to a snake_case key through @SerialName.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two timestamps are required; every camera setting defaults to null, so records that
 * lack those keys still decode.
 */
@Serializable
data class SurveyVideoFrameRecord(
    @SerialName("timestamp_ns")
    val timestampNs: Long,
    @SerialName("t_video_s")
    val videoSeconds: Double,
    @SerialName("exposure_time_ns")
    val exposureTimeNs: Long? = null,
    @SerialName("sensitivity_iso")
    val sensitivityIso: Int? = null,
    @SerialName("focus_distance")
    val focusDistance: Float? = null,
    @SerialName("lens_state")
    val lensState: String? = null,
    @SerialName("optical_stabilization_mode")
    val opticalStabilizationMode: String? = null,
    @SerialName("video_stabilization_mode")
    val videoStabilizationMode: String? = null
)
