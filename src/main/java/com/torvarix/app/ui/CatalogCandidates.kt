package com.torvarix.app.ui

import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import kotlin.coroutines.cancellation.CancellationException

// A failed catalog lookup yields no candidates for that entry.
internal suspend fun FulfillmentShopperViewModel.catalogCandidates(
    entry: ShoppingListEntryRecord,
    currentList: ShoppingListRecord,
    matches: Map<Long, EntryMatchesRecord>
): Pair<Long, List<ProductSummary>> = entry.id to runCatching {
    // Any exception other than cancellation becomes an empty list, still keyed by the entry id.
    loadReplacementCatalog(currentList.storeId, entry, matches)
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
