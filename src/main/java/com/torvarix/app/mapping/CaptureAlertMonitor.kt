package com.torvarix.app.mapping

/**
 * Turns live ARCore tracking status, map splits and depth health into the survey's
 * real-time instructions. [reset] clears all state for a fresh manifest range.
 *
 * @param lossAlertAfterMs Milliseconds tracking must stay not-TRACKING before the
 *   "stop walking" loss alert fires, so sub-second dips stay quiet.
 * @param recoveryBannerMs How long the "tracking is back" banner stays up.
 * @param splitBannerMs How long a map-split catalogue entry stays shown.
 */
class CaptureAlertMonitor(
    private val lossAlertAfterMs: Long = 1_000,
    private val recoveryBannerMs: Long = 6_000,
    private val splitBannerMs: Long = 15_000,
) {
    private var banner: CaptureAlert? = null
    /**
     * Loss alerts are armed only after the first TRACKING frame in a range, so the
     * not-yet-tracking frames at startup never warn.
     */
    private var hasTracked = false
    private var lostSinceMs: Long? = null
    private var lossAlerted = false
    private var lossReason = ""
    private var recoveredAtMs: Long? = null
    private var splitAtMs: Long? = null
    /**
     * One piece is the unsplit map; only a count above the highest already seen raises a split
     * alert.
     */
    private var maxPieces = 1
    private var depthStalled = false

    /** Feeds one status snapshot; returns a loss or recovery entry to vibrate for. */
    fun onStatus(status: ArSurveyStatus, nowMs: Long): CaptureAlert? {
        if (status.trackingState == "TRACKING") {
            hasTracked = true
            // A recovery note is made only when a loss alert actually fired; a dip that recovered
            // inside the debounce returns null.
            val alert = if (lossAlerted) {
                lossAlerted = false
                lossReason = ""
                recoveredAtMs = nowMs
                recoveredAlert()
            } else {
                null
            }
            // Clearing the gap start makes the next non-TRACKING frame start a fresh debounce
            // window.
            lostSinceMs = null
            if (alert != null) {
                // The depth warning outranks the recovery note if both land together.
                banner = if (depthStalled) depthStallAlert() else alert
            }
            expireBanner(nowMs)
            return alert
        }
        // A FINISHED session is not a tracking loss. Any other non-TRACKING state
        // counts from its first frame; the debounce gates the warning, so a dip that
        // recovers inside lossAlertAfterMs never alerts.
        // Statuses that do not come from the camera are ignored.
        if (!hasTracked || status.statusSource != "camera" || status.trackingState == "FINISHED") {
            expireBanner(nowMs)
            return null
        }
        // The first lost frame fixes the gap start; lost at 5000 ms with the 1000 ms default, the
        // alert fires on the first lost frame at or after 6000 ms.
        val gapStart = lostSinceMs ?: nowMs.also { lostSinceMs = it }
        if (!lossAlerted && nowMs - gapStart >= lossAlertAfterMs) {
            // This flag holds one loss alert and one vibration per gap until TRACKING returns.
            lossAlerted = true
            lossReason = status.trackingFailureReason
            val alert = lostAlert(lossReason)
            banner = alert
            return alert
        }
        // A reason change during a loss only rewrites the banner text and returns null, so the
        // phone does not vibrate again.
        if (lossAlerted && status.trackingFailureReason != lossReason) {
            lossReason = status.trackingFailureReason
            banner = lostAlert(lossReason)
        }
        return null
    }

    /** Notes a map split into more pieces; returns the warning to vibrate for. */
    fun onPuzzlePieces(pieces: Int, nowMs: Long): CaptureAlert? {
        expireBanner(nowMs)
        // An equal or smaller count returns null and keeps the earlier split time.
        if (pieces <= maxPieces) return null
        maxPieces = pieces
        splitAtMs = nowMs
        val alert = splitAlert(pieces)
        // Tracking loss outranks the split note.
        if (banner?.kind != CaptureAlertKind.TRACKING_LOST) banner = alert
        return alert
    }

    /** Feeds the depth-empty streak; returns the stall warning on its rising edge. */
    fun onDepthHealth(emptyStreak: Int, nowMs: Long): CaptureAlert? {
        expireBanner(nowMs)
        if (emptyStreak >= DEPTH_STALL_STREAK) {
            // While stalled, further long streaks return null, so the warning vibrates only on the
            // rising edge.
            if (depthStalled) return null
            depthStalled = true
            val alert = depthStallAlert()
            if (banner?.kind != CaptureAlertKind.TRACKING_LOST) banner = alert
            return alert
        }
        // Any streak below the threshold ends the stall; the banner is cleared only if it is still
        // the depth entry.
        if (depthStalled) {
            depthStalled = false
            if (banner?.kind == CaptureAlertKind.DEPTH_STALLED) banner = null
        }
        return null
    }

    /** The highest-priority entry still in effect, or null when silence is correct. */
    fun banner(nowMs: Long): CaptureAlert? {
        expireBanner(nowMs)
        return banner
    }

    /** Clears all per-range state for a fresh manifest range / session. */
    fun reset() {
        hasTracked = false
        lostSinceMs = null
        lossAlerted = false
        lossReason = ""
        recoveredAtMs = null
        splitAtMs = null
        maxPieces = 1
        depthStalled = false
        banner = null
    }

    private fun expireBanner(nowMs: Long) {
        val current = banner ?: return
        val expired = when (current.kind) {
            CaptureAlertKind.TRACKING_LOST -> false // cleared by recovery, not by time
            // Without a recovery time the banner counts as expired.
            CaptureAlertKind.TRACKING_RECOVERED -> recoveredAtMs?.let { nowMs - it >= recoveryBannerMs } ?: true
            CaptureAlertKind.DEPTH_STALLED -> !depthStalled // sticky while the stall lasts
            CaptureAlertKind.MAP_SPLIT -> splitAtMs?.let { nowMs - it >= splitBannerMs } ?: true
        }
        if (expired) banner = null
    }

    private fun lostAlert(reason: String) = CaptureAlert(
        kind = CaptureAlertKind.TRACKING_LOST,
        title = "Tracking lost — stop walking",
        message = trackingLossReasonText(reason) +
            "Walk back along the path you just mapped until tracking reconnects; mapping resumes on its own.",
        vibration = LOST_VIBRATION,
    )

    private fun recoveredAlert() = CaptureAlert(
        kind = CaptureAlertKind.TRACKING_RECOVERED,
        title = "Tracking is back",
        message = "Sweep back over the last stretch you covered so nothing is missed, then keep going.",
        vibration = RECOVERED_VIBRATION,
    )

    private fun depthStallAlert() = CaptureAlert(
        kind = CaptureAlertKind.DEPTH_STALLED,
        title = "No depth evidence",
        message = "The depth camera has stopped measuring, so this stretch is adding nothing to the map. " +
            "Point at shelves one to three meters away and keep moving; re-walk this stretch once the warning clears.",
        vibration = DEPTH_STALL_VIBRATION,
    )

    private fun splitAlert(pieces: Int) = CaptureAlert(
        kind = CaptureAlertKind.MAP_SPLIT,
        title = "Map split into $pieces pieces",
        message = "A tracking gap broke the map apart; the pieces will need manual assembly later. " +
            "Return to ground you already mapped and keep it in view to avoid more splits.",
        vibration = SPLIT_VIBRATION,
    )

    companion object {
        /** Vibration timings in ms, starting with an off delay: loss pattern is several sharp pulses. */
        val LOST_VIBRATION = listOf(0L, 400L, 150L, 400L, 150L, 400L)
        val DEPTH_STALL_VIBRATION = listOf(0L, 700L)
        val SPLIT_VIBRATION = listOf(0L, 300L, 120L, 300L)
        val RECOVERED_VIBRATION = listOf(0L, 120L, 80L, 120L)

        /** Consecutive depth-empty samples before the stall warning. */
        const val DEPTH_STALL_STREAK = 8
    }
}
