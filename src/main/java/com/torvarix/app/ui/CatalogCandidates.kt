package com.torvarix.app.ui

import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord

// A failed catalog lookup yields no candidates for that entry.
internal suspend fun FulfillmentShopperViewModel.catalogCandidates(
    entry: ShoppingListEntryRecord,
    currentList: ShoppingListRecord,
    matches: Map<Long, EntryMatchesRecord>
): Pair<Long, List<ProductSummary>> = entry.id to runCatching {
    // Any exception, including cancellation, becomes an empty list, still keyed by the entry id.
    loadReplacementCatalog(currentList.storeId, entry, matches)
}.getOrDefault(emptyList())
