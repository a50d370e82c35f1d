package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single survey event captured while mapping, with optional map position, heading and
 * location fix.
 */
@Serializable
data class SurveyEventRecord(
    val kind: String,
    val label: String = "",
    @SerialName("node_id") val nodeId: String? = null,
    @SerialName("timestamp_ns") val timestampNs: Long? = null,
    @SerialName("recorded_at_ms") val recordedAtMs: Long = System.currentTimeMillis(),
    @SerialName("map_x_m") val mapX: Double? = null,
    @SerialName("map_y_m") val mapY: Double? = null,
    @SerialName("heading_rad") val headingRadians: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerialName("accuracy_m") val accuracyM: Float? = null,
    @SerialName("is_mock") val isMock: Boolean? = null,
)
