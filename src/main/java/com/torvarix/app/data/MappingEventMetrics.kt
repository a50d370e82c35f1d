/*
 * Holds counts, byte sizes and millisecond durations for one mapping event as a serializable
 * value, with each property bound to a snake_case key through SerialName.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to zero, so kotlinx.serialization decodes a missing key as zero, and the
 * standard Json configuration leaves zero-valued fields out when encoding.
 */
@Serializable
data class MappingEventMetrics(
    @SerialName("pose_count")
    val poseCount: Int = 0,

    @SerialName("depth_frames")
    val depthFrames: Int = 0,

    @SerialName("depth_frames_used")
    val depthFramesUsed: Int = 0,

    @SerialName("node_count")
    val nodeCount: Int = 0,

    @SerialName("edge_count")
    val edgeCount: Int = 0,

    @SerialName("walkable_shapes")
    val walkableShapes: Int = 0,

    @SerialName("obstacle_shapes")
    val obstacleShapes: Int = 0,

    @SerialName("uncertain_shapes")
    val uncertainShapes: Int = 0,

    @SerialName("puzzle_pieces")
    val puzzlePieces: Int = 0,

    @SerialName("retry_count")
    val retryCount: Int = 0,

    @SerialName("snapshot_bytes")
    val snapshotBytes: Long = 0,

    @SerialName("evidence_bytes")
    val evidenceBytes: Long = 0,

    @SerialName("duration_ms")
    val durationMs: Long = 0,

    @SerialName("interrupted_ms")
    val interruptedMs: Long = 0
)
