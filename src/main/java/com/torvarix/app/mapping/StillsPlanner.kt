package com.torvarix.app.mapping

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Chooses the video frames to keep as price stills: one per stretch of [spacingMeters] walked or
 * [turnDegrees] turned, the steadiest frame of each stretch, at most [maximumStills] in all.
 */
class StillsPlanner(
    private val spacingMeters: Double = 0.75,
    private val turnDegrees: Double = 25.0,
    private val maximumStills: Int? = null,
) {
    fun planWithMetadata(poses: List<PlannerPose>): StillsPlanResult {
        val sorted = poses.sortedBy { it.timestampNs }
        if (sorted.isEmpty()) return StillsPlanResult(emptyList(), 0, maximumStills, SCOPE_ALL)
        val rawX = sorted.map { it.x.toDouble() }
        // Map y is the negated world z, as in poses.jsonl.
        val rawY = sorted.map { -it.z.toDouble() }
        val headings = sorted.map(::headingDegrees)
        val alignment = alignmentDegrees(rawX, rawY)
        val radians = Math.toRadians(alignment)

        // Split the walk into stretches and keep the frame that moved least within each.
        val stretches = mutableListOf<MutableList<Int>>(mutableListOf(0))
        var startIndex = 0
        var travelled = 0.0
        for (index in 1 until sorted.size) {
            travelled += hypot(rawX[index] - rawX[index - 1], rawY[index] - rawY[index - 1])
            val turned = abs(angleDifference(headings[index], headings[startIndex]))
            if (travelled >= spacingMeters || turned >= turnDegrees) {
                stretches += mutableListOf(index)
                startIndex = index
                travelled = 0.0
            } else {
                stretches.last() += index
            }
        }
        val planned = stretches.map { stretch ->
            val index = stretch.minBy { blurScore(sorted, headings, it) }
            StillsPlanEntry(
                timestampNs = sorted[index].timestampNs,
                rawMapX = rawX[index],
                rawMapY = rawY[index],
                mapX = rawX[index] * cos(radians) - rawY[index] * sin(radians),
                mapY = rawX[index] * sin(radians) + rawY[index] * cos(radians),
                mapAlignmentDeg = alignment,
                headingDeg = headings[index],
                blurScore = blurScore(sorted, headings, index),
            )
        }
        val limit = maximumStills
        if (limit == null || planned.size <= limit) {
            return StillsPlanResult(planned, planned.size, maximumStills, SCOPE_ALL)
        }
        // Over budget: keep evenly spaced stills along the walk, both ends included.
        val kept = when {
            limit <= 0 -> emptyList()
            limit == 1 -> listOf(planned.first())
            else -> List(limit) { planned[(it * (planned.size - 1).toDouble() / (limit - 1)).roundToInt()] }
                .distinct()
        }
        return StillsPlanResult(kept, planned.size, maximumStills, SCOPE_SAMPLED)
    }

    /** Heading of the camera's optical axis (-Z) in map terms: 0 along map +y, 90 along map +x. */
    private fun headingDegrees(pose: PlannerPose): Double {
        val (x, y, z, w) = listOf(pose.qx, pose.qy, pose.qz, pose.qw).map(Float::toDouble)
        val forwardX = -(2.0 * (x * z + w * y))
        val forwardZ = -(1.0 - 2.0 * (x * x + y * y))
        return Math.toDegrees(atan2(forwardX, -forwardZ))
    }

    /**
     * Movement around a frame, in metres per second plus radians per second: a steadier frame is
     * sharper.
     */
    private fun blurScore(poses: List<PlannerPose>, headings: List<Double>, index: Int): Double {
        val before = poses[(index - 1).coerceAtLeast(0)]
        val after = poses[(index + 1).coerceAtMost(poses.lastIndex)]
        val seconds = (after.timestampNs - before.timestampNs) / 1e9
        if (seconds <= 0.0) return 0.0
        val distance = hypot((after.x - before.x).toDouble(), (after.z - before.z).toDouble())
        val turn = Math.toRadians(
            abs(angleDifference(headings[(index + 1).coerceAtMost(poses.lastIndex)], headings[(index - 1).coerceAtLeast(0)])),
        )
        return (distance + turn) / seconds
    }

    /** Rotation that lays the walk's dominant direction along the map axes, in degrees. */
    private fun alignmentDegrees(xs: List<Double>, ys: List<Double>): Double {
        var sumCos = 0.0
        var sumSin = 0.0
        for (index in 1 until xs.size) {
            val dx = xs[index] - xs[index - 1]
            val dy = ys[index] - ys[index - 1]
            val length = hypot(dx, dy)
            if (length <= 0.0) continue
            // Directions 90 degrees apart count as the same axis.
            val angle = atan2(dy, dx) * 4.0
            sumCos += cos(angle) * length
            sumSin += sin(angle) * length
        }
        if (sumCos == 0.0 && sumSin == 0.0) return 0.0
        return -Math.toDegrees(atan2(sumSin, sumCos) / 4.0)
    }

    private fun angleDifference(a: Double, b: Double): Double = ((a - b + 540.0) % 360.0) - 180.0

    private companion object {
        const val SCOPE_ALL = "all_planned_stills"
        const val SCOPE_SAMPLED = "evenly_sampled_stills"
    }
}
