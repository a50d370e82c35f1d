/*
 * Loads stores for a search query, optionally after a debounce, and applies the result only if no
 * newer search has started.
 */
package com.torvarix.app.ui

import kotlinx.coroutines.delay

internal suspend fun MappingViewModel.requestStores(
  debounce: Boolean,
  query: String,
  version: Int,
) {
  if (debounce) delay(MappingViewModel.STORE_SEARCH_DEBOUNCE_MS)
  try {
    val loaded = api.listStores(query)
    val visible = loaded.filterNot { it.name == "Unassigned" }
    // A changed storeSearchVersion means a newer search began, so this stale result is dropped.
    if (version != storeSearchVersion) return
    stores = visible
    // An existing selection is kept.
    if (selectedStoreId == null) selectedStoreId = visible.firstOrNull()?.id
    if (visible.isEmpty() && query.isBlank()) {
      storesError = "Create or seed a store before mapping."
    }
  } catch (failure: Exception) {
    if (version == storeSearchVersion) {
      storesError = "Could not load stores: ${failure.message ?: failure.javaClass.simpleName}"
    }
  } finally {
    // Only the current search clears the loading flag.
    if (version == storeSearchVersion) {
      storesLoading = false
    }
  }
}
