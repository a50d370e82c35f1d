package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The fields of a poses.jsonl line that the stills planner reads; other keys are ignored. */
@Serializable
data class StillsPoseLine(
    @SerialName("timestamp_ns") val timestampNs: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
    val qw: Float,
    @SerialName("tracking_state") val trackingState: String = "",
)
