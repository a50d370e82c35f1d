/*
 * Decides whether a background-built live map preview may still be shown, by checking it against
 * the current survey id, the capture generation and the depth-frame count already applied.
 * shouldApplyLivePreview is true exactly when livePreviewDiscardCode returns null, so the two
 * always agree.
 */
package com.torvarix.app.mapping

internal fun shouldApplyLivePreview(
    expectedSurveyId: String,
    expectedGeneration: Long,
    currentSurveyId: String,
    currentGeneration: Long,
    appliedDepthFrames: Int,
    preview: LiveMapPreview,
): Boolean = livePreviewDiscardCode(
    expectedSurveyId,
    expectedGeneration,
    currentSurveyId,
    currentGeneration,
    appliedDepthFrames,
    preview,
) == null

internal fun livePreviewDiscardCode(
    expectedSurveyId: String,
    expectedGeneration: Long,
    currentSurveyId: String,
    currentGeneration: Long,
    appliedDepthFrames: Int,
    preview: LiveMapPreview,
): String? {
    // A blank expected id is rejected before any comparison, so two blank ids never count as a
    // match.
    if (expectedSurveyId.isBlank()) return "missing_survey_id"
    if (
        expectedSurveyId != currentSurveyId ||
        preview.report.surveyId != currentSurveyId
    ) return "survey_changed"
    if (expectedGeneration != currentGeneration) return "capture_state_changed"
    // Equal counts pass; only a preview with fewer depth frames than already applied is stale.
    if (preview.report.depthFrames < appliedDepthFrames) return "stale_preview"
    return null
}

internal fun trackingInterruptionCode(status: ArSurveyStatus): String =
    if (status.statusSource != "camera") {
        when (status.trackingState) {
            "PAUSED" -> "session_paused"
            "INTERRUPTED" -> "session_interrupted"
            else -> "session_not_tracking"
        }
    } else when (status.trackingFailureReason) {
        "INSUFFICIENT_LIGHT" -> "arcore_insufficient_light"
        "CAMERA_UNAVAILABLE" -> "arcore_camera_unavailable"
        "BAD_STATE" -> "arcore_bad_state"
        "INSUFFICIENT_FEATURES" -> "arcore_insufficient_features"
        "EXCESSIVE_MOTION" -> "arcore_excessive_motion"
        else -> if (status.trackingState == "STOPPED") {
            "arcore_tracking_stopped"
        } else {
            "arcore_tracking_paused"
        }
    }
