/*
 * Maps video playback seconds to sensor timestamps in nanoseconds by linear interpolation between
 * sample points, clamping queries outside the sampled range to the first or last timestamp.
 */
package com.torvarix.app.mapping

import kotlin.math.roundToLong

class IndexedVideoTimeline(
    points: List<VideoTimelinePoint>,
) {
    /**
     * The stable sort followed by distinctBy keeps the first point for each repeated time; an
     * empty list throws IllegalArgumentException.
     */
    private val points = points
        .sortedBy { it.videoSeconds }
        .distinctBy { it.videoSeconds }
        .also { require(it.isNotEmpty()) { "Video timeline is empty." } }

    fun timestampNs(videoSeconds: Double): Long {
        if (videoSeconds <= points.first().videoSeconds) {
            return points.first().timestampNs
        }

        if (videoSeconds >= points.last().videoSeconds) {
            return points.last().timestampNs
        }

        // The loop keeps points[low] at or before the query and points[high] after it, and ends
        // when they are adjacent.
        var low = 0
        var high = points.lastIndex
        while (low + 1 < high) {
            val middle = (low + high) ushr 1
            if (points[middle].videoSeconds <= videoSeconds) {
                low = middle
            } else {
                high = middle
            }
        }

        val before = points[low]
        val after = points[high]
        val intervalSeconds = after.videoSeconds - before.videoSeconds
        if (intervalSeconds <= 0.0) {
            return before.timestampNs
        }

        // With points (1.0 s, 1000 ns) and (2.0 s, 3000 ns), a query of 1.25 gives fraction 0.25
        // and returns 1500.
        val fraction = (videoSeconds - before.videoSeconds) / intervalSeconds
        return (before.timestampNs + (after.timestampNs - before.timestampNs) * fraction).roundToLong()
    }
}
