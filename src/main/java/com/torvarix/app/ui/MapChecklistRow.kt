/*
 * Draws one item of the map checklist as a bordered chip with a check box, the item text, a
 * location line and a thumbnail. The item counts as done when the entry is completed or its route
 * stop is marked "picked". The location line comes from the stop when there is one and from the
 * route otherwise. An entry that the route lists as unresolved gets a blue, tappable location line
 * that calls onOpenSearchResults. Selection only thickens and darkens the border. All actions go
 * to the caller's callbacks.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.ui.design.RemoteThumbnail
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.TreasureColors

/**
 * One item of the map's checklist: its check, its stop number (or why it has none) and its photo.
 * An item the route could not place offers the product search instead.
 */
@Composable
fun MapChecklistRow(
    entry: ShoppingListEntryRecord,
    stop: RouteStopRecord?,
    route: ShoppingRouteRecord?,
    selected: Boolean,
    controlsBusy: Boolean,
    progressSyncPending: Boolean,
    thumbnailUrl: String?,
    onOpenPhoto: (() -> Unit)?,
    onCheckOff: () -> Unit,
    onOpenSearchResults: () -> Unit,
) {
    // Either source marks the item done, so the check box and the strike-through agree whether the
    // entry or its stop recorded the pick.
    val done = entry.completedAt != null || stop?.status == "picked"
    // Without a route no entry counts as unresolved, so the location line is neither blue nor
    // tappable.
    val unresolved = route != null && entry.id in route.unresolvedEntryIds
    // A selected row gets a 2 dp ink border, and any other row a 1 dp line-coloured one.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        shape = Shape.chip,
        color = TreasureColors.paper,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) TreasureColors.ink else TreasureColors.line),
    ) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The new checked value is ignored; any tap calls onCheckOff, and the box reflects
            // done again once the caller's records change. It is disabled while controlsBusy is
            // true.
            Checkbox(
                checked = done,
                onCheckedChange = { onCheckOff() },
                enabled = !controlsBusy,
                modifier = Modifier.semantics { contentDescription = "Check off ${entry.queryText}" },
            )
            Column(Modifier.weight(1f)) {
                Text(
                    entry.queryText,
                    style = MaterialTheme.typography.titleSmall,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
                // A skipped stop shows its zero-based position plus one, so position 0 reads "STOP
                // 1 · skipped". Any other stop uses shoppingPickupOrderBadge, and requireNotNull
                // throws if that returns null. With no stop, mapChecklistLocationLabel builds the
                // text from the route and the pending-sync flag.
                val location = when {
                    stop != null && stop.status == "skipped" -> "STOP ${stop.position + 1} · skipped"
                    stop != null -> requireNotNull(shoppingPickupOrderBadge(stop.position))
                    else -> mapChecklistLocationLabel(entry.id, route, progressSyncPending)
                }
                // The click handler is attached only to unresolved entries, so other location
                // lines are plain text.
                Text(
                    location,
                    color = if (unresolved) TreasureColors.blue else TreasureColors.inkSoft,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = if (unresolved) Modifier.clickable(onClick = onOpenSearchResults) else Modifier,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The thumbnail gets a content description only when onOpenPhoto is set, which is also
            // the only case in which it can be enlarged.
            RemoteThumbnail(
                url = thumbnailUrl,
                contentDescription = onOpenPhoto?.let { "Photo of ${entry.queryText}" },
                size = 40.dp,
                onEnlarge = onOpenPhoto,
            )
        }
    }
}
