/*
 * Draws one shopping-list entry as a row: its checkbox, its title with an optional pickup-order
 * badge, a match summary, tappable candidate products, search and hunt buttons, a product
 * thumbnail and a delete icon. Two helpers turn the entry, its matches and the survey candidate
 * into what is shown. shoppingItemMatchPresentation gives the summary text and decides which
 * controls appear, and productFramePresentation gives the placement id and the image data. The
 * placement id ties together the fix state and a ProductFixConfig, and both drive the panel and
 * the primary action opened from the thumbnail. Every change leaves the row through its callback
 * parameters.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.ui.design.ProductThumbnail
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType

/**
 * One entry of the shopping list: its check, its stop on the route, what the Store matched, the
 * products to choose from when several match, and its hunt. The photo opens with the "is it still
 * here?" questions of [ProductFixPanel].
 */
@Composable
fun ShoppingItemRow(
    entry: ShoppingListEntryRecord,
    stopPosition: Int?,
    matches: EntryMatchesRecord?,
    surveyCandidate: ProductSummary?,
    activeHunt: HuntRecord?,
    placementSaving: Boolean,
    searching: () -> Boolean,
    savePlacementAnswer: (Long, Boolean, StoreMapPoint?, String?) -> Unit,
    clearPlacementAnswer: () -> Unit,
    onToggle: () -> Unit,
    onSelectProduct: (Long) -> Unit,
    onExpandSearch: () -> Unit,
    onStartHunt: () -> Unit,
    onViewHunt: () -> Unit,
    onDelete: () -> Unit,
) {
    // An entry counts as done once completedAt is set; this one flag drives both the checkbox and
    // the strike-through on the title.
    val done = entry.completedAt != null
    // huntOpen is true whenever any active hunt is passed in, whatever its state.
    val presentation = shoppingItemMatchPresentation(entry, matches, surveyCandidate, huntOpen = activeHunt != null)
    val frame = productFramePresentation(entry, matches, surveyCandidate)
    // The fix state is tied to the frame's placement id, the same id that every answer in
    // fixConfig is saved against.
    val fixState = rememberProductFixState(frame.placementId)
    // Rebuilt on each recomposition. onYes saves a positive answer with no point or node, onPin
    // saves a positive answer with the pinned point and node id, and busy mirrors placementSaving
    // so the panel waits while a save is running.
    val fixConfig = ProductFixConfig(
        mode = ProductFixMode.Presence,
        placementId = frame.placementId,
        busy = placementSaving,
        huntExpiresAt = activeHunt?.expiresAt,
        onYes = { savePlacementAnswer(frame.placementId, true, null, null) },
        // "Not here" is answered and a hunt asks the shoppers in the Store to find it.
        onNotHere = {
            savePlacementAnswer(frame.placementId, false, null, null)
            onStartHunt()
        },
        onPin = { point, nodeId -> savePlacementAnswer(frame.placementId, true, point, nodeId) },
        onMessageShown = clearPlacementAnswer,
    )
    // Top alignment keeps the checkbox and delete icon level with the title when the column grows
    // with product choices.
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Checkbox(
            checked = done,
            onCheckedChange = { onToggle() },
            modifier = Modifier.semantics { contentDescription = "Check off ${entry.queryText}" },
        )
        // weight(1f) gives this column all the width left after the checkbox, the thumbnail and
        // the delete icon.
        Column(Modifier.weight(1f).padding(top = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink to leave room for the badge
                // without stretching a short one.
                Text(
                    entry.queryText,
                    style = MaterialTheme.typography.titleSmall,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The badge appears only when the entry has a stop on the route.
                stopPosition?.let {
                    Spacer(Modifier.width(8.dp))
                    ShoppingPickupOrderBadge(it)
                }
            }
            Text(presentation.summary, color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodySmall)
            // Each candidate is a tappable name that reports its product id. A null matches value
            // shows nothing.
            if (presentation.showChoices) {
                matches?.candidates.orEmpty().forEach { candidate ->
                    Text(
                        candidate.product.name,
                        color = TreasureColors.blue,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .clickable { onSelectProduct(candidate.product.id) }
                            .padding(vertical = 6.dp),
                    )
                }
            }
            Row {
                // The search button shows when the choice can be changed, or when there are no
                // candidates (null matches counts as empty). Example: canChangeChoice false, no
                // candidates and not searching gives "Search products".
                if (presentation.canChangeChoice || matches?.candidates.isNullOrEmpty()) {
                    TextButton(onClick = onExpandSearch) {
                        Text(if (searching()) "Searching…" else if (presentation.canChangeChoice) "Change product" else "Search products")
                    }
                }
                when {
                    // An active hunt wins: once one exists, only "View hunt" is offered.
                    activeHunt != null -> TextButton(onClick = onViewHunt) { Text("View hunt") }
                    // Start a hunt only for an unchecked entry whose matches have loaded and are
                    // empty and that has no placement (id 0 or below). While matches is still
                    // null, no button shows. The button is disabled while a placement save runs.
                    !done && matches != null && matches.candidates.isEmpty() && frame.placementId <= 0 ->
                        TextButton(onClick = onStartHunt, enabled = !placementSaving) {
                            Text(if (placementSaving) "Starting hunt…" else "Start a hunt")
                        }
                }
            }
        }
        // The thumbnail hosts the fix panel as its actions and passes its own dismiss callback to
        // the primary action.
        ProductThumbnail(
            thumbnailUrl = frame.thumbnailUrl,
            frameUrl = frame.frameUrl,
            frameBbox = frame.frameBbox,
            title = entry.queryText,
            subtitle = presentation.summary,
            modifier = Modifier.padding(top = 6.dp),
            actions = { ProductFixPanel(fixState, fixConfig) },
            primaryAction = { dismiss -> ProductFixPrimaryAction(fixState, fixConfig, dismiss) },
        )
        // The delete icon carries its own content description, since it is a bare clickable icon
        // and not a button.
        TreasureIcon(
            TreasureIconType.Close,
            Modifier
                .padding(start = 6.dp, top = 14.dp)
                .size(20.dp)
                .background(TreasureColors.cream)
                .clickable(onClick = onDelete)
                .semantics { contentDescription = "Delete ${entry.queryText}" },
            TreasureColors.inkSoft,
        )
    }
}
