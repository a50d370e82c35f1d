/*
 * Serializable survey manifest whose snake_case keys map onto StoredSurvey's first eight fields,
 * without size or issues.
 */
package com.torvarix.app.mapping

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty, null or zero rather than failing.
 */
@Serializable
internal data class StoredSurveyManifest(
    @SerialName("survey_id") val surveyId: String = "",
    @SerialName("store_name") val storeName: String = "",
    val floor: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("finished_at") val finishedAt: String? = null,
    @SerialName("depth_frame_count") val depthFrameCount: Int = 0,
    @SerialName("pose_count") val poseCount: Int = 0,
    @SerialName("event_count") val eventCount: Int = 0
)
