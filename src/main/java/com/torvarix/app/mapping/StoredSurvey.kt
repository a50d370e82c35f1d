/*
 * Read-only summary of one stored survey, with item counts, size in bytes and issue texts.
 */
package com.torvarix.app.mapping

data class StoredSurvey(
    val surveyId: String,
    val storeName: String,
    val floor: String,
    val createdAt: String,
    val finishedAt: String?,
    val depthFrameCount: Int,
    val poseCount: Int,
    val eventCount: Int,
    val sizeBytes: Long,
    val issues: List<String>
)
