package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * List item that shows the sightings error with a retry that refreshes the list.
 */
@Composable
internal fun LazyItemScope.SightingsErrorItem(
    vm: ShopperViewModel,
) {
    // A null error still renders this item, just with empty text.
    val sightingsError = vm.sightingsError ?: ""
    // Remember the retry reference for as long as the view model instance stays the same; a new
    // one is built when vm is a different instance, so retry never targets a stale model.
    val onRetry = remember(vm) { RefreshSightingsFunction(vm) } as () -> Unit
    SightingsError(sightingsError, onRetry)
}
