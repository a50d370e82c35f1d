/*
 * Renders a store picker: a search field, then a spinner, an error with a retry button, an
 * empty-results card, or a list of tappable store rows. The caller owns the store list, the
 * loading flag and the error text. This screen keeps only the typed query and passes every edit to
 * onSearch, so it never filters stores itself. StoreChoiceRow draws one store and highlights the
 * one whose id equals selectedStoreId. EmptyStoreResults repeats the query back, and a fixed set
 * of placeholder stores appears when the caller supplies none and the query is blank.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.torvarix.app.data.StoreSummary
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasurePage

@Composable
fun StoreSelectionScreen(
    stores: List<StoreSummary>,
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onSearch: (String) -> Unit,
    onSelectStore: (StoreSummary) -> Unit,
    onBack: (() -> Unit)? = null,
    selectedStoreId: Long? = null
) {
    // The query lives only in this composable, and remember keeps it across recompositions; the
    // caller learns of it only through onSearch.
    var search by remember { mutableStateOf("") }
    // Demo stores fill the list until the user searches for something.
    val visibleStores = when {
        // Caller-supplied stores always win. With stores empty, a blank query yields DemoStores
        // and any other query yields nothing. For example, empty stores with "oak" typed gives an
        // empty list.
        stores.isNotEmpty() -> stores
        search.isBlank() -> DemoStores
        else -> emptyList()
    }

    TreasurePage(
        title = "Choose a Store",
        onBack = onBack
    ) {
        // Each keystroke updates local state first so the field shows the character, then reports
        // the full new text to onSearch.
        OutlinedTextField(
            value = search,
            onValueChange = {
                search = it
                onSearch(it)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("Search by name or neighborhood") }
        )
        Spacer(Modifier.height(16.dp))
        // Branch order sets priority. Loading hides everything else, and an error hides the demo
        // stores. DemoStores is never empty, so the empty-results card appears only when stores is
        // empty, there is no error, and the query is non-blank.
        when {
            isLoading -> CircularProgressIndicator(color = TreasureColors.ink)
            // An error is shown only while there are no stores. If a refresh fails but earlier
            // results are still in stores, the list stays and the error text is not displayed.
            errorMessage != null && stores.isEmpty() -> {
                Text(errorMessage, style = MaterialTheme.typography.bodySmall, color = TreasureColors.inkSoft)
                TextButton(onClick = onRetry) {
                    Text("Try again")
                }
            }
            visibleStores.isEmpty() -> EmptyStoreResults(search)
            else -> visibleStores.forEach { store ->
                StoreChoiceRow(store, store.id == selectedStoreId, onClick = { onSelectStore(store) })
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

@Composable
internal fun StoreChoiceRow(store: StoreSummary, current: Boolean, onClick: () -> Unit) {
    // Blank parts are dropped before joining, so no separator dangles. For example, street "12
    // Elm", blank city and region "OR" gives "12 Elm · OR". If every part is blank, the result is
    // an empty string.
    val address = listOf(store.street, store.city, store.region)
        .filter { it.isNotBlank() }
        .joinToString(" · ")

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(19.dp),
        color = TreasureColors.paper,
        border = if (current) BorderStroke(2.dp, TreasureColors.ink) else BorderStroke(1.dp, TreasureColors.line)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(TreasureColors.ink, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                TreasureIcon(TreasureIconType.Pin, Modifier.size(24.dp), TreasureColors.paper)
            }
            Spacer(Modifier.width(14.dp))
            // The weight makes the text column take the width left beside the icon box and the
            // pill, so long names ellipsize instead of pushing the pill off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    store.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The chain line is skipped entirely rather than left as an empty gap.
                if (store.chain.isNotBlank()) {
                    Text(store.chain, style = MaterialTheme.typography.labelSmall, color = TreasureColors.inkSoft)
                }
                Text(
                    address.ifBlank { "Store details coming soon" },
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = TreasureColors.inkSoft
                )
                if (current) {
                    Text("Current store", style = MaterialTheme.typography.labelSmall, color = TreasureColors.ink)
                }
            }
            Surface(
                shape = CircleShape,
                color = if (current) TreasureColors.ink else TreasureColors.creamDeep
            ) {
                Text(
                    if (current) "Selected" else "Choose",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (current) TreasureColors.paper else TreasureColors.ink
                )
            }
        }
    }
}

@Composable
internal fun EmptyStoreResults(query: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(19.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line)
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TreasureIcon(TreasureIconType.Search, Modifier.size(28.dp))
            Spacer(Modifier.height(12.dp))
            Text("No stores found", style = MaterialTheme.typography.titleMedium)
            Text(
                "Try a different name or neighborhood than “$query”.",
                style = MaterialTheme.typography.bodySmall,
                color = TreasureColors.inkSoft
            )
        }
    }
}

/**
 * The placeholder entries use negative ids, and their city field holds display text such as a
 * distance rather than a city name.
 */
private val DemoStores = listOf(
    StoreSummary(
        id = -1,
        name = "Your neighborhood market",
        city = "Closest to you",
        chain = "Demo store"
    ),
    StoreSummary(
        id = -2,
        name = "Fresh & Local",
        city = "0.8 mi away",
        chain = "Demo store"
    ),
    StoreSummary(
        id = -3,
        name = "Corner Pantry",
        city = "1.1 mi away",
        chain = "Demo store"
    )
)
