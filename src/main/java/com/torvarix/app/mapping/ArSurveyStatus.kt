/*
 * Snapshot of an AR survey's tracking, depth, pose and recording progress. Its defaults describe a
 * starting, non-recording session using the legacy ARCore dataset profile.
 */
package com.torvarix.app.mapping

data class ArSurveyStatus(
    val trackingState: String = "STARTING",
    val trackingFailureReason: String = "NONE",
    val statusSource: String = "session",
    val depthSupported: Boolean = false,
    val depthFrames: Int = 0,
    val depthEmptyStreak: Int = 0,
    val poseCount: Int = 0,
    val cameraResolution: String = "",
    val captureProfile: ArCaptureProfile = ArCaptureProfile.LEGACY_ARCORE_DATASET,
    val videoQuality: String = "",
    val recording: Boolean = false,
    val surveyId: String = "",
)
