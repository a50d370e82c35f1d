package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The fields of a video_index.jsonl line that tie a video frame to the pose clock. */
@Serializable
data class StillsVideoFrameLine(
    @SerialName("timestamp_ns") val timestampNs: Long,
    @SerialName("t_video_s") val videoSeconds: Double,
)
