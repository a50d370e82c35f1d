/*
 * Looks up replacement catalog candidates for every pending entry concurrently, then merges them
 * with the seed's candidates into replacementCandidates, but only while requestVersion still
 * matches replacementCatalogRequestVersion.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun FulfillmentShopperViewModel.applyCatalogReplacements(
    pendingEntries: List<ShoppingListEntryRecord>,
    requestVersion: Int,
    currentList: ShoppingListRecord,
    seed: FulfillmentSetupSeed,
    matches: Map<Long, EntryMatchesRecord>
) {
    // coroutineScope waits for every lookup, and toMap keys each result by entry id, so an empty
    // pending list gives an empty map.
    val alternatives = coroutineScope {
        pendingEntries.map { entry ->
            async { catalogCandidates(entry, currentList, matches) }
        }.awaitAll().toMap()
    }
    // Results of a superseded request are dropped.
    if (requestVersion == replacementCatalogRequestVersion) {
        replacementCandidates =
            mergeCatalogReplacementCandidates(
                currentList,
                seed.replacementCandidates,
                alternatives
            )
    }
}
