package com.torvarix.app.mapping

/**
 * The stills chosen from one walk. sourceStillCount is every planned position; entries holds the
 * selectedStillCount of them that fit the budget (maximumStills, null for no limit).
 */
data class StillsPlanResult(
    val entries: List<StillsPlanEntry>,
    val sourceStillCount: Int,
    val maximumStills: Int?,
    val datasetScope: String,
) {
    val selectedStillCount: Int
        get() = entries.size

    /** A bundle of [stillCount] stills is partial when it holds fewer than were planned. */
    fun isPartial(stillCount: Int): Boolean = stillCount < sourceStillCount
}
