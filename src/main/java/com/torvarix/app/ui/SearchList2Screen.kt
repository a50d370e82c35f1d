package com.torvarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage

/**
 * Search the Store's products and put them on the list, ask shoppers to find what the Store does
 * not know, and see where the list's items were last seen.
 */
@Composable
fun SearchList2Screen(
    viewModel: ShopperViewModel,
    hasSelectedStore: Boolean,
    onSetActiveStore: () -> Unit,
    onBack: () -> Unit,
    onGoToList: () -> Unit,
    onGoToRoute: () -> Unit,
    onOpenFulfillment: () -> Unit,
    onOpenOnMap: () -> Unit,
    onOpenSightingDetail: (Long) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    TreasurePage(title = "Search", onBack = onBack) {
        if (!hasSelectedStore) {
            TreasureEmpty(
                TreasureIconType.Pin,
                "Choose a Store first",
                "Search finds products in the Store you are shopping at.",
                action = { PrimaryAction("Choose a Store", onSetActiveStore, Modifier.fillMaxWidth(), TreasureIconType.Pin) },
            )
            return@TreasurePage
        }
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                viewModel.searchProducts(it)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Search products in this Store") },
        )
        viewModel.listError?.let { TreasureNotice(it, Modifier.padding(top = Space.sm), error = true) }
        if (query.isNotBlank()) {
            TextButton(onClick = { viewModel.addEntry(query); query = ""; viewModel.clearProductSearch() }) {
                Text("Add “${query.trim()}” to my list")
            }
            TextButton(onClick = { viewModel.requestHuntFor(query) }, enabled = viewModel.huntRequestQuery == null) {
                Text("Ask shoppers to find “${query.trim()}”")
            }
        }
        when {
            viewModel.productSearchLoading -> Text("Searching…", color = TreasureColors.inkSoft)
            viewModel.productSearchError != null -> TreasureNotice(viewModel.productSearchError.orEmpty(), error = true)
        }
        viewModel.productSuggestions.forEach { product ->
            ActionRow(product.name, product.brand.ifBlank { product.category }.ifBlank { "In this Store" }, TreasureIconType.Plus, {
                viewModel.addProduct(product)
                query = ""
                viewModel.clearProductSearch()
            })
            Spacer(Modifier.height(Space.xs))
        }

        val entries = viewModel.activeList?.entries.orEmpty()
        if (entries.isNotEmpty()) {
            Spacer(Modifier.height(Space.lg))
            Text("On your list", style = MaterialTheme.typography.titleMedium)
            entries.forEach { entry ->
                Text(entry.queryText, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = Space.sm))
                // Each match was last seen in a sighting; it opens with its photo and place.
                viewModel.matches[entry.id]?.candidates.orEmpty().forEach { candidate ->
                    Text(
                        "Seen: ${candidate.product.name}",
                        color = TreasureColors.blue,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.clickable { onOpenSightingDetail(candidate.sighting.id) }.padding(vertical = Space.xs),
                    )
                }
            }
        }
        Spacer(Modifier.height(Space.lg))
        ActionRow("My list", "${entries.size} items", TreasureIconType.List, onGoToList)
        Spacer(Modifier.height(Space.sm))
        ActionRow("My route", "Walk the Store in order", TreasureIconType.Arrow, onGoToRoute)
        Spacer(Modifier.height(Space.sm))
        ActionRow("Store map", "See the items on the floor", TreasureIconType.Map, onOpenOnMap)
        Spacer(Modifier.height(Space.sm))
        ActionRow("Have a runner shop it", "Order the list picked for you", TreasureIconType.Person, onOpenFulfillment)
    }
}
