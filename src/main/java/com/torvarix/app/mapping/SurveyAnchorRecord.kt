package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One line of anchors.jsonl: an observation (created, update, detached, final) of a node anchor. */
@Serializable
data class SurveyAnchorRecord(
    @SerialName("anchor_id") val anchorId: String,
    @SerialName("node_id") val nodeId: String,
    val kind: String,
    @SerialName("timestamp_ns") val timestampNs: Long,
    val x: Float,
    val y: Float,
    val z: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
    val qw: Float,
    @SerialName("tracking_state") val trackingState: String,
)
