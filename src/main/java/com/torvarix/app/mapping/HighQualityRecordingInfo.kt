/*
 * Holds recording settings and builds a one-line status; the text always says H.264 whatever the
 * codec, and bitrate is truncated to whole Mbps.
 */
package com.torvarix.app.mapping

data class HighQualityRecordingInfo(
    val width: Int,
    val height: Int,
    val framesPerSecond: Int,
    val bitrate: Int,
    val codec: String = "h264",
    val stabilization: String,
) {
    val statusLabel: String
        get() = "$width×$height @ $framesPerSecond fps · ${bitrate / 1_000_000} Mbps H.264 · $stabilization"
}
