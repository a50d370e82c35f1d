/*
 * Serializable trajectory for one survey; surveyId uses the serialized key survey_id, and points
 * defaults to empty when omitted.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveMapTrajectory(
    @SerialName("survey_id") val surveyId: String,
    val points: List<LiveMapTrajectoryPoint> = emptyList(),
)
