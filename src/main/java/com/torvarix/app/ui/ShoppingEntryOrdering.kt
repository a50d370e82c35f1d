/*
 * Puts shopping-list entries in route pickup order and draws the "STOP n" badge for a stop
 * position. The sort and the label are plain functions; the composable only wraps the label in a
 * rounded Surface.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.ui.design.TreasureColors

/**
 * A stable sort: entries with a stop come first by stop position, and entries without one keep
 * their list order at the end. Example: entries A, B, C with stops B at 0 and A at 2 give B, A, C.
 */
internal fun shoppingEntriesInPickupOrder(
    entries: List<ShoppingListEntryRecord>,
    stops: List<RouteStopRecord>
): List<ShoppingListEntryRecord> {
    if (entries.size < 2 || stops.isEmpty()) return entries
    // If several stops name one entry, associate keeps the last stop's position.
    val pickupPositionsById = stops.associate { it.shoppingListEntryId to it.position }
    return entries.withIndex()
        .sortedWith(
            compareBy<IndexedValue<ShoppingListEntryRecord>> { pickupPositionsById[it.value.id] ?: Int.MAX_VALUE }
                .thenBy { it.index }
        )
        .map { it.value }
}

/**
 * Positions are zero-based: 0 gives "STOP 1", and null gives null.
 */
internal fun shoppingPickupOrderBadge(position: Int?): String? {
    return position?.let { "STOP ${it + 1}" }
}

@Composable
internal fun ShoppingPickupOrderBadge(position: Int, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = RoutePathColor
    ) {
        // requireNotNull always passes, since a non-null position always yields a label.
        Text(
            text = requireNotNull(shoppingPickupOrderBadge(position)),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            color = TreasureColors.paper
        )
    }
}
