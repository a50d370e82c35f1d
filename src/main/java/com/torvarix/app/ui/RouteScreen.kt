/*
 * Drives the shopping route view from ShopperViewModel state. It refreshes the store map when the
 * selected store changes and shows a build prompt until a route for the active list exists.
 * Otherwise it lists the map, the stops, the unmatched entries and the sponsored offers. Every
 * change goes back through the view model (buildRoute, updateStop, the advertisement actions,
 * repeatTrip), and the screen recomposes from the new state. Repeating a finished trip needs a
 * confirmation dialog, whose open flag is local and tied to the route id.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The route through the Store: build it, see it on the map, pick or skip each stop, take or leave
 * the sponsored offers on the way, and repeat a finished trip.
 */
@Composable
fun RouteScreen(
    viewModel: ShopperViewModel,
    onBack: () -> Unit,
    onToSearchList: () -> Unit,
    onOpenMyClubhouse: (() -> Unit)? = null,
) {
    // Runs on first composition and again whenever the selected store's id changes, including to
    // or from null.
    LaunchedEffect(viewModel.selectedStore?.id) { viewModel.refreshStoreMap() }
    // A route built for another list is treated as no route, so the build prompt shows instead.
    val route = viewModel.route?.takeIf { it.shoppingListId == viewModel.activeList?.id }
    val advertisements = route?.let { visibleRouteAdvertisements(it.storeMapId, it, viewModel.routeAdvertisements) }.orEmpty()
    // Keyed on the route id and the number of visible offers, so impressions are recorded again
    // when either changes, not on every recomposition.
    LaunchedEffect(route?.id, advertisements.size) { viewModel.recordAdvertisementImpressions() }
    // The dialog flag resets whenever the route id changes.
    var confirmRepeat by remember(route?.id) { mutableStateOf(false) }
    // Builds on the store map's floor, or on "Ground" when no map is loaded, and passes an empty
    // completion callback.
    val buildRoute = { viewModel.buildRoute(viewModel.storeMap?.floor ?: "Ground") {} }
    // Distance is rounded to whole metres and minutes are rounded up; for example, 412.6 m and 130
    // s give "413 m · 3 min".
    val metric = route?.let { routeDisplayMetrics(it) }
        ?.let { (distance, seconds) -> "${distance.roundToInt()} m · ${ceil(seconds / 60.0).toInt()} min" }

    TreasurePage(title = "Your route", metric = metric, onBack = onBack) {
        listOfNotNull(viewModel.routeError, viewModel.routeAdvertisementError).forEach {
            TreasureNotice(it, error = true)
            Spacer(Modifier.height(Space.sm))
        }
        if (route == null) {
            TreasureEmpty(
                TreasureIconType.Map,
                "No route yet",
                "Build a route from your list to walk the Store in the shortest order.",
                action = {
                    Column {
                        PrimaryAction(
                            if (viewModel.routeBusy) "Building route…" else "Build my route",
                            buildRoute,
                            Modifier.fillMaxWidth(),
                            TreasureIconType.Map,
                            enabled = !viewModel.routeBusy && viewModel.activeList?.entries?.isNotEmpty() == true,
                        )
                        TextButton(onClick = onToSearchList) { Text("Add items to my list") }
                    }
                },
            )
            // Ends the page content here, so nothing below is drawn without a route.
            return@TreasurePage
        }

        // The map shows only when the loaded map is the one the route was built on, and taps on it
        // have no handler here.
        viewModel.routeMap?.takeIf { it.id == route.storeMapId }?.let { map ->
            RouteMapCanvas(route, map, onInteractionStart = {}, Modifier.fillMaxWidth().aspectRatio(1.52f), advertisements)
            Spacer(Modifier.height(Space.md))
        }
        Text(
            if (route.status == "completed") "Route complete" else "${route.stops.count { it.status == "pending" }} stops to go",
            style = MaterialTheme.typography.titleMedium,
        )
        route.stops.sortedBy { it.position }.forEach { stop -> RouteStopRow(viewModel, stop) }
        // Unresolved ids are matched against the active list's entries, so ids that are no longer
        // on that list are not named.
        val unresolved = viewModel.activeList?.entries.orEmpty().filter { it.id in route.unresolvedEntryIds }
        if (unresolved.isNotEmpty()) {
            Text(
                "Not on the map yet: ${unresolved.joinToString { it.queryText }}",
                color = TreasureColors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        advertisements.forEach { ad ->
            Spacer(Modifier.height(Space.sm))
            Surface(Modifier.fillMaxWidth(), shape = Shape.card, color = SponsoredCardColor) {
                Row(Modifier.padding(Space.md), verticalAlignment = Alignment.Top) {
                    SponsoredOfferBadge(Modifier.size(18.dp))
                    Column(Modifier.weight(1f).padding(start = Space.sm)) {
                        // A blank headline falls back to the product name.
                        Text(ad.headline.ifBlank { ad.productName }, style = MaterialTheme.typography.titleSmall)
                        Text("${ad.productName} · ${ad.offerText}", color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                        Row {
                            TextButton(
                                onClick = { viewModel.addAdvertisementToList(ad) },
                                enabled = viewModel.advertisementActionId == null,
                            ) { Text("Add to list") }
                            TextButton(onClick = { viewModel.dismissAdvertisement(ad) }) { Text("Not now") }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(Space.lg))
        // A finished route offers a repeat, which only opens the confirmation dialog. An
        // unfinished route offers a rebuild through the same buildRoute as the empty state.
        if (route.status == "completed") {
            PrimaryAction(
                if (viewModel.repeatTripPending) "Repeating..." else "Repeat this trip",
                { confirmRepeat = true },
                Modifier.fillMaxWidth(),
                TreasureIconType.Arrow,
                enabled = !viewModel.repeatTripPending,
            )
        } else {
            TextButton(onClick = buildRoute, enabled = !viewModel.routeBusy) {
                Text(if (viewModel.routeBusy) "Building route…" else "Rebuild route")
            }
        }
        TextButton(onClick = onToSearchList) { Text("Add items to my list") }
        onOpenMyClubhouse?.let {
            Spacer(Modifier.height(Space.sm))
            ActionRow("My sightings", "Items you have photographed in Stores", TreasureIconType.Camera, it)
        }
    }

    // The status check closes the dialog if the route stops being completed. The item count
    // prefers the active list's size over the route's stop count.
    if (confirmRepeat && route?.status == "completed") {
        RepeatTripConfirmationDialog(
            itemCount = viewModel.activeList?.entries?.size ?: route.stops.size,
            onConfirm = {
                confirmRepeat = false
                viewModel.repeatTrip()
            },
            onDismiss = { confirmRepeat = false },
        )
    }
}

/** A stop: its number, item and state; pending stops can be picked or skipped, others undone. */
@Composable
private fun RouteStopRow(viewModel: ShopperViewModel, stop: RouteStopRecord) {
    // The name comes from the list entry, then the product name, then the stop number; position 2
    // with neither of the first two gives "Stop 3".
    val name = viewModel.entryForStop(stop)?.queryText ?: viewModel.productNameForStop(stop) ?: "Stop ${stop.position + 1}"
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        shape = Shape.chip,
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Row(Modifier.padding(horizontal = Space.md, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            ShoppingPickupOrderBadge(stop.position)
            Column(Modifier.weight(1f).padding(start = Space.sm)) {
                Text(name, style = MaterialTheme.typography.titleSmall)
                if (stop.status != "pending") {
                    // The status is shown with its first letter capitalised, for example "skipped"
                    // as "Skipped".
                    Text(stop.status.replaceFirstChar { it.uppercase() }, color = TreasureColors.inkSoft, style = MaterialTheme.typography.labelSmall)
                }
            }
            if (stop.status == "pending") {
                TextButton(onClick = { viewModel.updateStop(stop, "picked") }) { Text("Picked") }
                TextButton(onClick = { viewModel.updateStop(stop, "skipped") }) { Text("Skip") }
            } else {
                // Undo sends whatever status mapChecklistToggleStopStatus returns and does nothing
                // when it returns null.
                TextButton(onClick = { mapChecklistToggleStopStatus(stop.status)?.let { viewModel.updateStop(stop, it) } }) { Text("Undo") }
            }
        }
    }
}
