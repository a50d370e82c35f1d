/*
 * Describes a video capture setup and its display label; the label shows bitrate in whole
 * megabits, so 12_500_000 shows as 12 Mbps.
 */
package com.torvarix.app.mapping

data class HighQualityCapturePlan(
    val cameraKey: String,
    val cameraId: String,
    val width: Int,
    val height: Int,
    val framesPerSecond: Int,
    val bitrate: Int,
) {
    val label: String
        get() = "$width×$height @ $framesPerSecond fps, H.264 ${bitrate / 1_000_000} Mbps"
}
