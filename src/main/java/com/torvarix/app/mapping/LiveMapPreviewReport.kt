/*
 * Holds one live map preview's survey id, depth frame counts, square-metre areas and shape and
 * piece counts under snake_case JSON keys.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only the id and both frame counts; any other absent key falls back to zero.
 */
@Serializable
data class LiveMapPreviewReport(
    @SerialName("survey_id") val surveyId: String,
    @SerialName("depth_frames") val depthFrames: Int,
    @SerialName("depth_frames_used") val depthFramesUsed: Int,
    @SerialName("observed_floor_m2") val observedFloorM2: Double = 0.0,
    @SerialName("confirmed_fixture_m2") val confirmedFixtureM2: Double = 0.0,
    @SerialName("uncertain_fixture_m2") val uncertainFixtureM2: Double = 0.0,
    @SerialName("obstacle_shapes") val obstacleShapes: Int = 0,
    @SerialName("uncertain_shapes") val uncertainShapes: Int = 0,
    @SerialName("walkable_shapes") val walkableShapes: Int = 0,
    @SerialName("puzzle_pieces") val puzzlePieces: Int = 0
)
