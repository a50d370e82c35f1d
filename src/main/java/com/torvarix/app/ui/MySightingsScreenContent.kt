/*
 * Shows the shopper's sightings as a scrolling column whose rows depend on the sign-in, loading,
 * error and paging state read from ShopperViewModel, while the records themselves come in as a
 * parameter. When the list is empty, one placeholder row (sign-in, loading, error or empty)
 * appears instead. Otherwise each record gets a card, followed by an optional error row, an
 * optional load-more row and a report button.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torvarix.app.data.ItemRecord
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureLoading

private class MySightingsScreenContent(
   private val model: ShopperViewModel,
   private val onRequireSignIn: () -> Unit,
   private val sightings: List<ItemRecord>,
   private val onReportItem: () -> Unit,
   private val onOpenSighting: (Long) -> Unit,
) {
   @Composable
   fun ColumnScope.Content() {
      LazyColumn(
         modifier = Modifier.fillMaxSize(),
         contentPadding = PaddingValues(start = Space.pageH, top = Space.lg, end = Space.pageH, bottom = Space.xxl),
         verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
         // Order matters: the signed-out check wins, and loading or error only replace the list
         // while it is empty, so records already held stay visible during a refresh.
         if (!model.signedIn) {
            item(key = "sign-in") { SignInItem(onRequireSignIn) }
         } else if (model.sightingsLoading && sightings.isEmpty()) {
            item(key = "loading") { MySightingsLoading() }
         } else if (model.sightingsError != null && sightings.isEmpty()) {
            item(key = "error") { SightingsErrorItem(model) }
         } else if (sightings.isEmpty()) {
            item(key = "empty") { EmptySightingsItem(onReportItem) }
         } else {
            items(
               sightings,
               key = { it.id },
            ) { record ->
               SightingCard(
                  sighting = record,
                  currentStoreId = model.selectedStore?.id,
                  currentStoreName = model.selectedStore?.name.orEmpty(),
                  onClick = remember(onOpenSighting, record) { { onOpenSighting(record.id) } },
               )
            }
            // With records present, an error is shown below them rather than replacing them.
            model.sightingsError?.let { err ->
               item(key = "page-error") { SightingsMessageItem(err, model) }
            }
            if (model.sightingsHasMore) {
               item(key = "load-more") { LoadMoreItem(model) }
            }
            item(key = "report-another") { ReportItemButton(onReportItem) }
         }
      }
   }
}

@Composable
private fun LazyItemScope.MySightingsLoading() {
   TreasureLoading(label = "Loading your sightings...")
}
