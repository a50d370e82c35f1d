/*
 * Draws one shopping list's name in a row. For the selected list, it adds a trailing tappable
 * marker. Clicking the marker writes this list into the shared managed-list state, and its
 * accessibility label names rename or delete.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.ShoppingListRecord

internal class ShoppingListRowContent(
    private val list: ShoppingListRecord,
    private val selected: Boolean,
    private val managedListDelegate: MutableState<ShoppingListRecord?>,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // End padding drops from 14dp to 2dp when the list is selected. Added to the marker's
            // 12dp start padding, this keeps a 14dp gap between the name and the marker.
            Text(
                list.name,
                modifier = Modifier.padding(
                    start = 14.dp,
                    top = 9.dp,
                    end = if (selected) 2.dp else 14.dp,
                    bottom = 9.dp,
                ),
                style = MaterialTheme.typography.labelMedium,
            )
            // Only the selected list gets the marker, so unselected rows never set the
            // managed-list state.
            if (selected) {
                Text(
                    "⋯",
                    modifier = Modifier
                        .clickable(
                            onClickLabel = "Rename or delete ${list.name}",
                            onClick = { managedListDelegate.value = list },
                        )
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
