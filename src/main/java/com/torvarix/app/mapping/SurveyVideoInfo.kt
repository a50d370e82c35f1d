/*
 * Describes survey video capture settings for kotlinx.serialization, mapping multiword properties
 * to snake_case JSON keys.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing frame_count decodes as zero and missing observed_average_fps as null.
 */
@Serializable
data class SurveyVideoInfo(
    @SerialName("capture_profile")
    val captureProfile: String,
    val codec: String,
    val width: Int,
    val height: Int,
    @SerialName("target_fps")
    val targetFps: Int,
    @SerialName("target_bitrate")
    val targetBitrate: Int,
    val stabilization: String,
    @SerialName("frame_count")
    val frameCount: Int = 0,
    @SerialName("observed_average_fps")
    val observedAverageFps: Double? = null,
)
