package com.torvarix.app.data

import java.time.Instant

internal fun ShoppingRouteRecord.representsEntry(entryId: Long): Boolean = stops.any { it.shoppingListEntryId == entryId } ||
    unresolvedEntryIds.contains(entryId)

/**
 * For a partial route, entries at or below entryCutoffId are never reported missing.
 */
internal fun ShoppingListRecord.pendingEntryIdsMissingFrom(route: ShoppingRouteRecord): List<Long> = entries
    .asSequence()
    .filter { it.completedAt == null }
    .filter { !route.partial || it.id > route.entryCutoffId }
    .map { it.id }
    .filterNot(route::representsEntry)
    .toList()

// Prefers the stop with the given id; otherwise the most recently updated one, ties broken by position.
private fun newestPick(picked: List<RouteStopRecord>, preferredStopId: Long?): RouteStopRecord? =
    picked.firstOrNull { preferredStopId != null && it.id == preferredStopId }
        ?: picked.maxWithOrNull(
            compareBy<RouteStopRecord> { stop ->
                runCatching { Instant.parse(stop.updatedAt) }.getOrElse { Instant.EPOCH }
            }.thenBy(RouteStopRecord::position),
        )

internal fun ShoppingRouteRecord.lastCheckedStop(preferredStopId: Long? = null): RouteStopRecord? =
    newestPick(stops.filter { it.status == "picked" }, preferredStopId)

internal fun ShoppingRouteRecord.replanStartPoint(preferredStopId: Long? = null): StoreMapPoint {
    val lastPick = newestPick(
        stops.filter { it.status == "picked" && it.mapPoint != null },
        preferredStopId,
    )
    // Falls back to the route start when no picked stop has a map point.
    return lastPick?.mapPoint ?: startPoint
}

internal fun ShoppingRouteRecord.incrementalReplanEntryIds(
    addedEntryIds: Collection<Long>,
    preferredStopId: Long? = null,
): List<Long> {
    // With no picked stop, -1 lets every pending stop of non-negative position through.
    val lastCheckedPosition = lastCheckedStop(preferredStopId)?.position ?: -1
    val entryIds = mutableListOf<Long>()
    entryIds += stops
        .asSequence()
        .filter { it.status == "pending" && it.position > lastCheckedPosition }
        .sortedBy(RouteStopRecord::position)
        .map(RouteStopRecord::shoppingListEntryId)
        .toList()
    if (partial) {
        val representedEntryIds = segmentEntryIds.orEmpty()
        // Only unresolved ids inside this segment are carried over.
        entryIds += unresolvedEntryIds.filter { it in representedEntryIds }
    }
    entryIds += addedEntryIds
    // distinct keeps first occurrences, so the remaining route order wins over re-added ids.
    return entryIds.distinct()
}
