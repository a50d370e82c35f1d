/*
 * Holds one timestamped pose sample with x/y/z, four q components, a map position and heading, a
 * tracking state, and an optional center depth.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Map and heading fields use snake_case serial names with unit suffixes, and center_depth_mm may
 * be absent from input, leaving null.
 */
@Serializable
data class SurveyPoseRecord(
    @SerialName("timestamp_ns")
    val timestampNs: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
    val qw: Float,
    @SerialName("map_x_m")
    val mapX: Double,
    @SerialName("map_y_m")
    val mapY: Double,
    @SerialName("heading_rad")
    val headingRadians: Double,
    @SerialName("tracking_state")
    val trackingState: String,
    @SerialName("center_depth_mm")
    val centerDepthMm: Int? = null,
)
