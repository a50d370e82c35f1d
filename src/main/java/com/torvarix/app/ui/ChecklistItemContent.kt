/*
 * Renders one row of a lazy checklist by looking up the entry at the given index, along with its
 * route stop and frame presentation, and passing them to MapChecklistRow with callbacks. Each
 * callback is wrapped in remember and keyed on every value it captures, so it is rebuilt only when
 * one of those values changes. Checking off an unfinished item works out a scroll target from the
 * visible rows, reports the check-off, then animates the list to that target. Opening search
 * results writes the shared matchingEntryId and draft states before starting the product search.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingRouteRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChecklistItemContent(
    private val items: List<ShoppingListEntryRecord>,
    private val stopsByEntryId: Map<Long, RouteStopRecord>,
    private val framePresentationFor: (ShoppingListEntryRecord) -> ProductFramePresentation,
    private val route: ShoppingRouteRecord?,
    private val selectedStopId: Long?,
    private val controlsBusy: Boolean,
    private val progressSyncPending: Boolean,
    private val onOpenPhoto: (ShoppingListEntryRecord) -> Unit,
    private val checklistCompletedItems: List<Boolean>,
    private val checklistState: LazyListState,
    private val orderedEntries: List<ShoppingListEntryRecord>,
    private val onCheckOff: (ShoppingListEntryRecord, RouteStopRecord?) -> Unit,
    private val checklistScope: CoroutineScope,
    private val matchingEntryId: MutableState<Long?>,
    private val draft: MutableState<String>,
    private val onSearchProducts: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val entry = items[itemIndex]
        val stop = stopsByEntryId[entry.id]
        val framePresentation = framePresentationFor(entry)
        // Compares nullable ids, so an entry with no stop counts as selected when selectedStopId
        // is also null.
        val selected = stop?.id == selectedStopId
        MapChecklistRow(
            entry = entry,
            stop = stop,
            route = route,
            selected = selected,
            controlsBusy = controlsBusy,
            progressSyncPending = progressSyncPending,
            thumbnailUrl = framePresentation.thumbnailUrl.takeIf { it.isNotBlank() },
            onOpenPhoto = if (framePresentation.frameUrl.isNotBlank()) {
                remember(onOpenPhoto, entry) { { onOpenPhoto(entry) } }
            } else {
                null
            },
            onCheckOff = remember(
                checklistCompletedItems,
                itemIndex,
                checklistState,
                orderedEntries,
                onCheckOff,
                entry,
                stop,
                checklistScope,
            ) {
                {
                    // Read before onCheckOff runs, so it reflects the state prior to this tap;
                    // tapping an already completed item never scrolls.
                    val wasCompleted = checklistCompletedItems[itemIndex]
                    val advanceTargetIndex = if (wasCompleted) {
                        null
                    } else {
                        // The target is chosen from the indices of the rows currently laid out and
                        // the total count of ordered entries.
                        mapChecklistAdvanceTarget(
                            itemIndex,
                            checklistState.layoutInfo.visibleItemsInfo.map { it.index },
                            orderedEntries.size,
                        )
                    }
                    onCheckOff(entry, stop)
                    advanceTargetIndex?.let { nextIndex ->
                        checklistScope.launch {
                            checklistState.animateScrollToItem(nextIndex)
                        }
                    }
                }
            },
            onOpenSearchResults = remember(matchingEntryId, entry, draft, onSearchProducts) {
                {
                    // The matched entry and draft text are set before the search starts, so both
                    // already name this entry when results arrive.
                    matchingEntryId.value = entry.id
                    draft.value = entry.queryText
                    onSearchProducts(entry.queryText)
                }
            },
        )
    }
}
