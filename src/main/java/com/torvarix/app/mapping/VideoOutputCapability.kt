/*
 * Pairs a camera id with one output size and its maximum frame rate.
 */
package com.torvarix.app.mapping

data class VideoOutputCapability(
    val cameraId: String,
    val width: Int,
    val height: Int,
    val maximumFps: Int,
)
