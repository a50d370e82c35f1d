/*
 * Shows a full-width load-more button in the list that calls loadMoreSightings on the view model.
 * While a load is in progress the button reads Loading... and is disabled, so a second request
 * cannot start.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureIconType

@Composable
internal fun LazyItemScope.LoadMoreItem(
    vm: ShopperViewModel,
) {
    val label = if (vm.sightingsLoadingMore) {
        "Loading..."
    }
    else {
        "Load more"
    }
    // Remembered per view model instance, so the click handler keeps the same identity across
    // recompositions.
    val onClick = remember(vm) { LoadMoreSightingsFromButton(vm) } as () -> Unit
    // The style stays at its declared default.
    PrimaryAction(label, onClick, Modifier.fillMaxWidth(), TreasureIconType.Plus, enabled = !vm.sightingsLoadingMore)
}
