package com.torvarix.app.mapping

/**
 * Maps kept frames' sensor timestamps to one continuous video PTS domain.
 *
 * Each kept interval keeps its real duration within a segment. After a [pause], the
 * next segment starts one frame interval after the last returned PTS.
 */
class CaptureVideoTimeline(private val framesPerSecond: Int) {
    private var segmentSourceStartNs: Long? = null
    private var segmentVideoStartSeconds = 0.0
    private var lastVideoSeconds = 0.0

    /** Returns the frame PTS in seconds for [timestampNs] from the source clock. */
    fun append(timestampNs: Long): Double {
        val sourceStart = segmentSourceStartNs ?: timestampNs.also {
            segmentSourceStartNs = it
        }
        // A timestamp before the segment start maps to the start instead of moving backwards.
        val elapsedNs = (timestampNs - sourceStart).coerceAtLeast(0L)
        val videoSeconds = segmentVideoStartSeconds + elapsedNs / 1_000_000_000.0
        // Keeping the maximum stops an out-of-order frame from pulling the next segment's start
        // earlier.
        lastVideoSeconds = maxOf(lastVideoSeconds, videoSeconds)
        return videoSeconds
    }

    /** Ends the current source segment. */
    fun pause() {
        // Pausing again before any frame arrives adds no extra gap.
        if (segmentSourceStartNs != null) {
            // Hold the final frame for one normal frame interval.
            segmentVideoStartSeconds = lastVideoSeconds + 1.0 / framesPerSecond
        }
        segmentSourceStartNs = null
    }
}
