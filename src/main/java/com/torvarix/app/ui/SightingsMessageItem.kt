package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * List item showing a message whose retry target depends on sightingsHasMore at composition time.
 */
@Composable
internal fun LazyItemScope.SightingsMessageItem(
    message: String,
    vm: ShopperViewModel,
) {
    // With more pages left the retry fetches the next page, otherwise it refreshes the list.
    // Each branch remembers its own reference, rebuilt only on first composition or when vm
    // changes identity, so switching branches never reuses the other branch's one.
    val onRetry = if (vm.sightingsHasMore) {
        remember(vm) { LoadMoreSightingsFromMessage(vm) } as () -> Unit
    } else {
        remember(vm) { RefreshSightingsFromMessage(vm) } as () -> Unit
    }
    SightingsError(message, onRetry)
}
