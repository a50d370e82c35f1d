/*
 * Renders a column of shopping-list entries, each wrapped in a swipe-to-delete row around a
 * ShoppingItemRow fed from the view model. For each entry it finds an open hunt the user owns that
 * is linked to that entry, and reads the entry's route position from the supplied map. Expanding
 * the search writes the entry's id and query into the two caller-owned states before starting the
 * product search, so the caller's search UI knows which entry is being matched.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.ui.design.TreasureColors

@Composable
fun ShoppingListEntriesColumn(
    items: List<ShoppingListEntryRecord>,
    vm: ShopperViewModel,
    routeStopsByEntryId: Map<Long, RouteStopRecord>,
    onOpenHunt: (Long) -> Unit,
    matchingEntryId: MutableState<Long?>,
    draft: MutableState<String>,
) {
    Column {
        items.forEachIndexed { index, item ->
            key(item.id) {
                // Takes the first matching hunt; when there is none, activeHunt is null and
                // onViewHunt does nothing.
                val linkedHunt = vm.hunts.firstOrNull {
                    it.isOwner && it.shoppingListEntryId == item.id && it.status == "open"
                }
                // Swiping and the row's own delete action both end in vm.deleteEntry for this
                // entry.
                SwipeToDeleteRow(
                    confirmMessage = item.queryText,
                    onDelete = { vm.deleteEntry(item) },
                ) {
                    // stopPosition is null when the entry has no route stop in the map.
                    ShoppingItemRow(
                        entry = item,
                        stopPosition = routeStopsByEntryId[item.id]?.position,
                        matches = vm.matches[item.id],
                        surveyCandidate = vm.surveyCandidateForEntry(item),
                        activeHunt = linkedHunt,
                        placementSaving = vm.startingHuntEntryId == item.id,
                        searching = vm::productSearchLoading,
                        savePlacementAnswer = vm::answerPlacement,
                        clearPlacementAnswer = { vm.clearPlacementAnswer() },
                        onToggle = { vm.toggleEntry(item) },
                        onSelectProduct = { productId -> vm.selectCandidate(item, productId) },
                        onExpandSearch = {
                            matchingEntryId.value = item.id
                            draft.value = item.queryText
                            vm.searchProducts(item.queryText)
                        },
                        onStartHunt = { vm.startHunt(item) { hunt -> onOpenHunt(hunt.id) } },
                        onViewHunt = { linkedHunt?.let { onOpenHunt(it.id) } },
                        onDelete = { vm.deleteEntry(item) },
                    )
                }
            }
            // Draws dividers only between rows: with three items, lastIndex is 2, so dividers
            // follow indexes 0 and 1, and an empty list draws nothing.
            if (index < items.lastIndex) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 67.dp)
                        .height(1.dp)
                        .background(TreasureColors.line)
                )
            }
        }
    }
}
