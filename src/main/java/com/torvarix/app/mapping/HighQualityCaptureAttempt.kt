/*
 * Pairs an ARCore camera configuration with the capture plan used for it.
 */
package com.torvarix.app.mapping

import com.google.ar.core.CameraConfig

internal data class HighQualityCaptureAttempt(
    val cameraConfig: CameraConfig,
    val plan: HighQualityCapturePlan,
)
