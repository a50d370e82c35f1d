package com.torvarix.app.mapping

import kotlin.math.min
import kotlin.math.roundToInt

private const val MIN_FRAMES_PER_PREVIEW_RUN = 3

private const val PREVIEW_RUN_GAP_NS = 2_500_000_000L

fun selectPreviewDepthRecords(
    records: List<DepthIndexRecord>,
    maximumFrames: Int = 360,
): List<DepthIndexRecord> {
    // The limit must be at least 3 so that one run's quota always fits.
    require(maximumFrames >= MIN_FRAMES_PER_PREVIEW_RUN)
    if (records.size <= maximumFrames) return records.toList()

    val runs = buildList {
        var start = 0
        for (index in 1 until records.size) {
            // A gap of more than 2.5 s starts a new run. For example, timestamps at 0 s, 1 s and 5
            // s form runs [0,1] and [2].
            if (records[index].timestampNs - records[index - 1].timestampNs > PREVIEW_RUN_GAP_NS) {
                add(start until index)
                start = index
            }
        }
        add(start until records.size)
    }
    val selected = linkedSetOf<Int>()

    // Give every uninterrupted run a few frames before filling the rest evenly across all records.
    if (runs.size * MIN_FRAMES_PER_PREVIEW_RUN <= maximumFrames) {
        runs.forEach { range ->
            val targetCount = min(MIN_FRAMES_PER_PREVIEW_RUN, range.count())
            evenlySpacedIndices(range.count(), targetCount).forEach { offset ->
                selected += range.first + offset
            }
        }
    }
    // Because the count is capped at the space left, the total never exceeds maximumFrames.
    val remainder = records.indices.filterNot(selected::contains)
    evenlySpacedIndices(
        size = remainder.size,
        count = min(maximumFrames - selected.size, remainder.size),
    ).forEach { selected += remainder[it] }
    // Sorting the indices restores the input order.
    return selected.sorted().map(records::get)
}

private fun evenlySpacedIndices(size: Int, count: Int): List<Int> {
    if (size <= 0 || count <= 0) return emptyList()
    if (count >= size) return List(size) { it }
    if (count == 1) return listOf(0)
    // Both ends are always kept. For example, size 10 and count 4 give indices 0, 3, 6 and 9.
    return List(count) { (it * (size - 1).toDouble() / (count - 1)).roundToInt() }.distinct()
}
