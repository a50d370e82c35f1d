/*
 * Shows the Store map with the current route on it, plus a lazy column holding the current stop
 * card, the sponsored offers, a legend and the route checklist. The map shown is the route's map
 * when it matches the route's storeMapId, and the Store's map otherwise. The current stop is the
 * tapped stop, or failing that the first pending stop by position. Marker taps feed both this
 * choice and the order of the offers. CurrentStopCard wires the "is it still here?" panel to the
 * view model's placement answers. MapAddField adds items and products to the route. MapChecklist
 * lists the active list in pickup order, opening near the first unchecked item.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.ProductFrameDialog
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureError
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureLoading
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage

/**
 * The Store map with the route walked on it: the current stop (next pending one, or the one
 * tapped) with its "is it still here?" questions, sponsored offers along the way, items added from
 * the map (the route is rebuilt), and the checklist of the route's items.
 */
@Composable
fun StoreMapScreen(vm: ShopperViewModel) {
    // Reloads the map whenever the selected Store changes.
    LaunchedEffect(vm.selectedStore?.id) { vm.refreshStoreMap() }
    val route = vm.route
    // The route's map is used only when a route exists and its id equals route.storeMapId.
    // Otherwise the Store's own map is shown.
    val map = vm.routeMap?.takeIf { route != null && it.id == route.storeMapId } ?: vm.storeMap
    // With no map there are no offers to show.
    val advertisements = map?.let { visibleRouteAdvertisements(it.id, route, vm.routeAdvertisements) }.orEmpty()
    // Impressions are recorded again whenever the route or the number of visible offers changes.
    LaunchedEffect(route?.id, advertisements.size) { vm.recordAdvertisementImpressions() }
    // Keyed on the route id, so a new route clears any tapped stop or offer.
    var tappedStopId by remember(route?.id) { mutableStateOf<Long?>(null) }
    var tappedAdId by remember(route?.id) { mutableStateOf<Long?>(null) }
    val orderedStops = route?.stops.orEmpty().sortedBy { it.position }
    // Example: stops at positions 0 (picked), 1 (pending) and 2 (pending) with nothing tapped make
    // position 1 current. A tapped id missing from the stops also falls back this way.
    val currentStop = orderedStops.firstOrNull { it.id == tappedStopId } ?: orderedStops.firstOrNull { it.status == "pending" }
    // The current stop's card is the list's first item: the list scrolls back to show it when the
    // stop changes or an answer's thanks appears in it.
    val listState = rememberLazyListState()
    LaunchedEffect(currentStop?.id, vm.placementAnswerMessage) { listState.animateScrollToItem(0) }

    TreasurePage(title = "Store map", scrollable = false) {
        when {
            // The spinner shows only while no map is loaded, so a map already shown stays in place
            // during a reload.
            map == null && vm.storeMapLoading -> TreasureLoading("Loading the Store map…")
            // Retry forces a reload. The fallback message covers a missing map that has no error
            // text.
            map == null -> TreasureError(
                vm.storeMapError ?: "The Store map is not loaded.",
                onRetry = { vm.refreshStoreMap(force = true) },
                title = "No map",
            )
            else -> RouteMapCanvas(
                route = route,
                map = map,
                onInteractionStart = {},
                modifier = Modifier.fillMaxWidth().aspectRatio(1.52f),
                advertisements = advertisements,
                selectedStopId = currentStop?.id,
                onMarkerTap = { hit ->
                    when (hit.kind) {
                        // Item markers choose the current stop. Offer markers move their offer to
                        // the top of the list.
                        StoreMapMarkerKind.Item -> tappedStopId = hit.id
                        StoreMapMarkerKind.SponsoredOffer -> tappedAdId = hit.id
                    }
                },
            )
        }
        // Route, offer and list errors each get a notice, in that order. Null errors are dropped.
        listOfNotNull(vm.routeError, vm.routeAdvertisementError, vm.listError).forEach {
            Spacer(Modifier.height(Space.xs))
            TreasureNotice(it, error = true)
        }
        Spacer(Modifier.height(Space.sm))
        MapAddField(vm)

        // weight(1f) gives the list the height left below the map and the add field.
        LazyColumn(Modifier.weight(1f), state = listState) {
            val stop = currentStop
            // entryForStop may find no entry, and then no current card is shown.
            val entry = stop?.let(vm::entryForStop)
            if (stop != null && entry != null) {
                item(key = "current") { CurrentStopCard(vm, entry, stop.position, map) }
            }
            // Sorting on a boolean puts the tapped offer (true) first. The stable sort keeps the
            // others in their order.
            val shownAds = advertisements.sortedByDescending { it.id == tappedAdId }
            items(shownAds.size, key = { "ad-${shownAds[it].id}" }) { index -> SponsoredOfferCard(vm, shownAds[index]) }
            // The legend appears only when there are offers.
            if (advertisements.isNotEmpty()) item(key = "legend") { SponsoredLegendItem() }
            item(key = "checklist") { MapChecklist(vm, currentStop?.id) }
        }
    }
}

/** The current stop's item and the questions about where it sits, on the dark panel. */
@Composable
private fun CurrentStopCard(vm: ShopperViewModel, entry: ShoppingListEntryRecord, position: Int, map: com.torvarix.app.data.StoreMapRecord?) {
    // A missing placement becomes 0, and answers are keyed by that value.
    val placementId = vm.placementIdFor(entry) ?: 0L
    // Only an open hunt for this entry counts, and its expiry is passed to the panel.
    val hunt = vm.hunts.firstOrNull { it.shoppingListEntryId == entry.id && it.status == "open" }
    val state = rememberProductFixState(placementId)
    // Busy and message are looked up for this placement alone. "Not here" goes through
    // reportNotHere with the entry, not a plain answer.
    val config = ProductFixConfig(
        mode = ProductFixMode.Presence,
        placementId = placementId,
        storeMap = map,
        busy = vm.placementAnswerBusyFor(placementId),
        message = vm.placementAnswerMessageFor(placementId),
        huntExpiresAt = hunt?.expiresAt,
        onYes = { vm.answerPlacement(placementId, true) },
        onNotHere = { vm.reportNotHere(entry, placementId) },
        onPin = { point, nodeId -> vm.answerPlacement(placementId, true, point, nodeId) },
        onMessageShown = { vm.clearPlacementAnswer() },
    )
    Surface(
        Modifier.fillMaxWidth().padding(vertical = Space.sm),
        shape = Shape.card,
        color = TreasureColors.darkSurface,
        contentColor = TreasureColors.paper,
    ) {
        Column(Modifier.padding(Space.lg)) {
            // Positions start at 0, so position 0 shows "STOP 1".
            Text("STOP ${position + 1}", color = TreasureColors.goldGlow, style = MaterialTheme.typography.labelSmall)
            Text(entry.queryText, style = MaterialTheme.typography.titleLarge)
            // The product name comes from this entry's stop on the route. It is shown only when it
            // differs from the typed text.
            val product = vm.route?.stops?.firstOrNull { it.shoppingListEntryId == entry.id }?.let(vm::productNameForStop)
            if (product != null && product != entry.queryText) {
                Text(product, color = TreasureColors.darkMuted, style = MaterialTheme.typography.bodySmall)
            }
            ProductFixPanel(state, config)
            Spacer(Modifier.height(Space.sm))
            // Dismissing the primary action clears the placement answer.
            ProductFixPrimaryAction(state, config, onDismiss = { vm.clearPlacementAnswer() })
        }
    }
}

/**
 * An offer card: the headline falls back to the product name. The subtitle joins the product, the
 * offer and "Sponsored by" the sponsor, skipping blank or missing parts. "Add" is disabled while
 * any offer action runs and reads "Adding…" only on the offer being added.
 */
@Composable
private fun SponsoredOfferCard(vm: ShopperViewModel, ad: RouteAdvertisementRecord) {
    Surface(Modifier.fillMaxWidth().padding(vertical = Space.xs), shape = Shape.card, color = SponsoredCardColor) {
        Row(Modifier.padding(Space.md)) {
            SponsoredOfferBadge(Modifier.padding(top = 2.dp).height(18.dp).aspectRatio(1f))
            Column(Modifier.weight(1f).padding(start = Space.sm)) {
                Text(ad.headline.ifBlank { ad.productName }, style = MaterialTheme.typography.titleSmall)
                Text(
                    listOf(ad.productName, ad.offerText, ad.sponsorName.takeIf { it.isNotBlank() }?.let { "Sponsored by $it" })
                        .filter { !it.isNullOrBlank() }.joinToString(" · "),
                    color = TreasureColors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
                Row {
                    TextButton(
                        onClick = { AddAdvertisementToListRef(vm)(ad) },
                        enabled = vm.advertisementActionId == null,
                    ) { Text(if (vm.advertisementActionId == ad.id) "Adding…" else "Add to list") }
                    TextButton(onClick = { DismissAdvertisementRef(vm)(ad) }) { Text("Not now") }
                }
            }
        }
    }
}

/**
 * Adds an item from the map: text or a found product goes on the list and into the route. Items
 * with several matching products are offered for a choice here too.
 */
@Composable
private fun MapAddField(vm: ShopperViewModel) {
    // Local text, so the map's add field is independent of the list screen's draft.
    var text by remember { mutableStateOf("") }
    // Typing is blocked while an item is being added to the route.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            SearchProductsRef(vm)(it)
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = !vm.mapItemAddBusy,
        placeholder = { Text(if (vm.mapItemAddBusy) "Adding to your route…" else "Add an item to your route") },
    )
    // Blank text hides the add button and the suggestions.
    if (text.isNotBlank()) {
        // The raw text is added, then the field and the suggestions are cleared.
        TextButton(onClick = { vm.addMapEntry(text); text = ""; vm.clearProductSearch() }) { Text("Add “${text.trim()}” to the route") }
        val add = remember(vm) { AddMapProductRef(vm) }
        // At most five suggestions are offered here.
        vm.productSuggestions.take(5).forEach { product ->
            ActionRow(product.name, product.brand.ifBlank { "In this Store" }, TreasureIconType.Plus, {
                add(product)
                text = ""
                vm.clearProductSearch()
            })
        }
    }
    val select = remember(vm) { SelectMapCandidateRef(vm) }
    // Each entry still needing a product gets a question with one button per candidate. An entry
    // without matches shows only the question.
    vm.entriesNeedingProductSelection.forEach { entry ->
        Text("Which ${entry.queryText}?", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = Space.sm))
        vm.matches[entry.id]?.candidates.orEmpty().forEach { candidate ->
            TextButton(onClick = { select(entry, candidate.product.id) }) { Text(candidate.product.name) }
        }
    }
}

/** The list's items in route order, three at a time, starting just before the first unchecked. */
@Composable
private fun MapChecklist(vm: ShopperViewModel, selectedStopId: Long?) {
    // Without an active list there is nothing to show.
    val list = vm.activeList ?: return
    // A route built for another list is ignored, so its stops do not reorder this checklist.
    val route = vm.route?.takeIf { it.shoppingListId == list.id }
    val stopsByEntryId = route?.stops.orEmpty().associateBy { it.shoppingListEntryId }
    val ordered = shoppingEntriesInPickupOrder(list.entries, route?.stops.orEmpty())
    // An item counts as done when it is checked off or its stop is "picked".
    val completed = ordered.map { it.completedAt != null || stopsByEntryId[it.id]?.status == "picked" }
    // The resume index applies only when the list state is first created; later changes to
    // completion do not scroll it.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = mapChecklistResumeIndex(completed))
    val scope = rememberCoroutineScope()
    val matchingEntryId = remember { mutableStateOf<Long?>(null) }
    val draft = remember { mutableStateOf("") }
    var photoEntry by remember { mutableStateOf<ShoppingListEntryRecord?>(null) }
    // onCheckOff toggles the entry itself when there is no stop. With a stop, it asks
    // mapChecklistToggleStopStatus for the next status, and a null result changes nothing.
    // Controls are busy while a route is built or a repeat trip is pending.
    val content = ChecklistItemContent(
        items = ordered,
        stopsByEntryId = stopsByEntryId,
        framePresentationFor = { productFramePresentation(it, vm.matches[it.id], vm.surveyCandidateForEntry(it)) },
        route = route,
        selectedStopId = selectedStopId,
        controlsBusy = vm.routeBusy || vm.repeatTripPending,
        progressSyncPending = vm.progressSyncPendingCount > 0,
        onOpenPhoto = { photoEntry = it },
        checklistCompletedItems = completed,
        checklistState = state,
        orderedEntries = ordered,
        onCheckOff = { entry, stop ->
            if (stop == null) vm.toggleEntry(entry)
            else mapChecklistToggleStopStatus(stop.status)?.let { vm.updateStop(stop, it) }
        },
        checklistScope = scope,
        matchingEntryId = matchingEntryId,
        draft = draft,
        onSearchProducts = SearchProductsRef(vm),
    )
    Text("Checklist", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = Space.md))
    // A fixed 210dp height keeps this nested list inside the outer lazy column's item.
    LazyColumn(Modifier.height(210.dp), state = state) {
        // Keys come from entry ids, so rows keep their state when the order changes.
        items(ordered.size, key = ChecklistItemKey({ _, entry -> entry.id }, ordered), contentType = ChecklistItemContentType(ordered)) { index ->
            content(this, index)
        }
    }
    // The photo dialog shows the frame for the tapped entry and closes by clearing photoEntry.
    photoEntry?.let { entry ->
        val frame = productFramePresentation(entry, vm.matches[entry.id], vm.surveyCandidateForEntry(entry))
        ProductFrameDialog(frame.frameUrl, entry.queryText, "", frame.frameBbox, onDismiss = { photoEntry = null })
    }
    if (draft.value.isNotBlank()) {
        // An item the route could not place: its matches, to pick the product for the route.
        val entry = ordered.firstOrNull { it.id == matchingEntryId.value }
        // Product buttons appear only when the matched entry is in the list. Choosing one sets its
        // product and clears the draft.
        vm.productSuggestions.forEach { product ->
            if (entry != null) TextButton(onClick = { ChooseEntryProductRef(vm)(entry, product); draft.value = "" }) { Text(product.name) }
        }
    }
}
