/*
 * Builds the store-picker screen body as a composable lambda: a heading, a search field, a titled
 * list of store rows and an error card with a retry button. Typing writes into the shared query
 * state and passes the text to onSearch, so the caller does the lookup and supplies new store,
 * loading and error values. Tapping a row hands that store to onSelectStore, and selection is
 * shown by matching selectedStoreId.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors

/**
 * Holds one snapshot of screen state plus callbacks. Only query is written here; availableStores
 * drives the rows, while stores only decides whether the spinner and error card appear.
 */
class StoreSelectionScreenContent(
  private val onSearch: (String) -> Unit,
  private val availableStores: List<StoreSummary>,
  private val error: String?,
  private val stores: List<StoreSummary>,
  private val query: MutableState<String>,
  private val loading: Boolean,
  private val selectedStoreId: Long?,
  private val onSelectStore: (StoreSummary) -> Unit,
  private val onRetry: () -> Unit,
) {
  /**
   * The ColumnScope receiver lets the caller place this inside its own Column, and the body wraps
   * everything in a further Column.
   */
  val content: @Composable ColumnScope.() -> Unit = {
    Column {
      Text(
        text = "Where are you shopping?",
        style = MaterialTheme.typography.headlineLarge,
      )
      Spacer(modifier = Modifier.height(Space.sm))
      Text(
        text = "Pick a store first so your list, aisle locations, hunts, and route all match the right place.",
        color = TreasureColors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(modifier = Modifier.height(Space.lg))
      // The query is updated before onSearch runs, so the title and the empty-state text read the
      // new text on recomposition even before results arrive.
      OutlinedTextField(
        value = query.value,
        onValueChange = {
          query.value = it
          onSearch(it)
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(text = "Search stores") },
        leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(18.dp),
      )
      Spacer(modifier = Modifier.height(28.dp))
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The title uses isBlank, so a query of only spaces such as "  " still shows "Stores near
        // you".
        val title: String = if (query.value.isBlank()) {
          "Stores near you"
        } else {
          "Search results"
        }
        Text(
          text = title,
          modifier = Modifier.weight(1.0f),
          style = MaterialTheme.typography.headlineSmall,
        )
        // The spinner shows only while loading with nothing in stores, so a reload over existing
        // results shows none.
        if (loading && stores.isEmpty()) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
          )
        }
      }
      Spacer(modifier = Modifier.height(12.dp))
      if (availableStores.isEmpty()) {
        EmptyStoreResults(query.value)
      } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          for (store in availableStores) {
            // A row is marked when its id equals selectedStoreId, and none is marked while that is
            // null.
            val selected: Boolean = selectedStoreId != null && store.id == selectedStoreId
            StoreChoiceRow(
              store,
              selected,
              { onSelectStore(store) },
            )
          }
        }
      }
      // Error card with a retry action, shown only while no stores have loaded.
      if (error != null && stores.isEmpty()) {
        Spacer(modifier = Modifier.height(16.dp))
        Surface(
          shape = RoundedCornerShape(16.dp),
          color = TreasureColors.creamDeep,
        ) {
          Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // The error string only decides whether the card shows; its text is never rendered
            // here.
            Text(
              text = "Store info is unavailable",
              modifier = Modifier.align(Alignment.CenterHorizontally),
              overflow = TextOverflow.Ellipsis,
              maxLines = 2,
              style = MaterialTheme.typography.headlineSmall,
            )
            Button(
              onClick = onRetry,
              modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
              Text(
                text = "Retry",
                style = MaterialTheme.typography.labelLarge,
              )
            }
          }
        }
      }
      Spacer(modifier = Modifier.height(30.dp))
    }
  }
}
