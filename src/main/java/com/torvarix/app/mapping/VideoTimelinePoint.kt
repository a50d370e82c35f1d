/*
 * Pairs a nanosecond timestamp with a position in the video, in seconds.
 */
package com.torvarix.app.mapping

data class VideoTimelinePoint(
    val timestampNs: Long,
    val videoSeconds: Double,
)
