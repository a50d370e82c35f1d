package com.torvarix.app.mapping

/**
 * One ARCore camera config as the capture planner sees it: its key, camera, fps range and CPU
 * image size.
 */
data class ArCameraCaptureCapability(
    val key: String,
    val cameraId: String,
    val minimumFps: Int,
    val maximumFps: Int,
    val imageWidth: Int,
    val imageHeight: Int,
)
