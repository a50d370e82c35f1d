package com.torvarix.app.ui

private const val ChecklistWindowSize = 3

// Pending stops become picked; picked and skipped stops go back to pending.
fun mapChecklistToggleStopStatus(currentStatus: String?): String? = when (currentStatus) {
    "pending" -> "picked"
    "picked" -> "pending"
    "skipped" -> "pending"
    else -> null
}

// Returns the first item of the three-item window: one item before the first unfinished one,
// or the last full window when every item is completed.
fun mapChecklistResumeIndex(completedItems: List<Boolean>): Int {
    if (completedItems.isEmpty()) return 0
    val firstIncomplete = completedItems.indexOfFirst { !it }
    if (firstIncomplete < 0) {
        // With fewer than three items, this clamps to 0.
        return (completedItems.size - ChecklistWindowSize).coerceAtLeast(0)
    }
    // For completed [true, true, false, false], firstIncomplete is 2, so the window starts at 1.
    return (firstIncomplete - 1).coerceAtLeast(0)
}

// List index 1 is the checklist's middle row. When it is clicked, return the window's next
// first index, or null if the window cannot move further.
fun mapChecklistAdvanceTarget(
    clickedIndex: Int,
    visibleIndices: List<Int>,
    itemCount: Int,
): Int? {
    if (visibleIndices.getOrNull(1) != clickedIndex) return null
    val currentFirst = visibleIndices.firstOrNull() ?: return null
    val maximumFirst = (itemCount - ChecklistWindowSize).coerceAtLeast(0)
    // With itemCount 5 the largest first index is 2. From first index 2, the target clamps back to
    // 2 and the result is null.
    return (currentFirst + 1)
        .coerceAtMost(maximumFirst)
        .takeIf { it > currentFirst }
}
