package com.torvarix.app.mapping

import kotlin.math.abs

/**
 * Bookkeeping for the node anchors of one session: which nodes hold an anchor (oldest first), the
 * observation last written for each, and which anchor to give up once too many are live.
 */
class AnchorTracker(private val maximumLiveAnchors: Int = 32) {
    private val registered = LinkedHashSet<String>()
    private val written = HashMap<String, AnchorObservation>()

    /** False when the node already holds an anchor. */
    fun register(id: String): Boolean = registered.add(id)

    fun remove(id: String) {
        registered.remove(id)
        written.remove(id)
    }

    /** The oldest anchored node once more than the maximum are live, else null. */
    fun evictionCandidate(): String? =
        if (registered.size > maximumLiveAnchors) registered.first() else null

    /** True when the anchor moved or turned noticeably, or its tracking state changed. */
    fun observationChanged(id: String, observation: AnchorObservation): Boolean {
        val last = written[id] ?: return true
        if (last.trackingState != observation.trackingState) return true
        val moved = maxOf(abs(last.x - observation.x), abs(last.y - observation.y), abs(last.z - observation.z))
        // |dot| of unit quaternions is cos(half the rotation between them).
        val dot = abs(
            last.qx * observation.qx + last.qy * observation.qy +
                last.qz * observation.qz + last.qw * observation.qw,
        )
        return moved >= POSITION_EPSILON_M || dot < ROTATION_DOT_THRESHOLD
    }

    fun markWritten(id: String, observation: AnchorObservation) {
        written[id] = observation
    }

    fun reset() {
        registered.clear()
        written.clear()
    }

    private companion object {
        const val POSITION_EPSILON_M = 0.01f
        /** About one degree of rotation. */
        const val ROTATION_DOT_THRESHOLD = 0.99996f
    }
}
