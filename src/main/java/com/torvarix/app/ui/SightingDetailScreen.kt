/*
 * Renders the detail page for one of the shopper's own item sightings, found by id in the view
 * model's list of the user's sightings. The screen refreshes that list when the id is missing and
 * the user is signed in. It also asks a separate detail view model to load the store map whenever
 * the sighting's store or map id changes. The page then shows a map card, which picks between
 * no-map, loading, map, error and pending states, and an information card of labelled rows. Pure
 * helpers derive the map marker, store name and availability label from the sighting.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureLoading
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.ui.design.Eyebrow
import com.torvarix.app.ui.design.PrimaryAction

@Composable
fun SightingDetailScreen(
    vm: ShopperViewModel,
    sightingId: Long,
    onBack: () -> Unit,
    detailVM: SightingDetailViewModel = viewModel(),
) {
    // This lookup runs again on each recomposition, and there is no separate fetch by id, so a
    // sighting that is absent from this list only appears after the list itself is refreshed.
    val sighting = vm.mySightings.firstOrNull { it.id == sightingId }
    // Keyed on the id and the sign-in flag, so the refresh runs on entry and again after signing
    // in, but only while no matching sighting is found.
    LaunchedEffect(sightingId, vm.signedIn) {
        if (sighting == null && vm.signedIn) vm.refreshMySightings()
    }
    // Keyed on the store and map ids rather than the whole record. The load therefore starts once
    // the sighting appears (the keys go from null to real ids) and runs again only when those ids
    // change.
    LaunchedEffect(sighting?.storeId, sighting?.storeMapId) {
        sighting?.let(detailVM::load)
    }
    // Fallback chain: a blank name falls to the GTIN, then to the SKU, then to a fixed label. Only
    // a missing sighting gives the id-based title, e.g. id 42 gives "Sighting #42".
    val title = sighting?.name?.ifBlank { sighting.gtin.ifBlank { sighting.sku.ifBlank { "Item report" } } }
        ?: "Sighting #$sightingId"
    TreasurePage(title = title, onBack = onBack) {
        val sightingValue = sighting
        if (sightingValue == null) {
            MissingSighting(loading = vm.sightingsLoading, onBack = onBack)
            // Returns from the page content only, so the title and back action stay in place.
            return@TreasurePage
        }
        SightingDetailContent(
            sighting = sightingValue,
            storeName = sightingStoreName(sightingValue, vm),
            map = detailVM.map,
            loading = detailVM.loading,
            error = detailVM.error,
            onRetry = { detailVM.retry(sightingValue) },
        )
    }
}

/**
 * Lays out the report time, the map card and the info card in a fixed order. Map state arrives as
 * plain parameters, so this composable reads no view model itself.
 */
@Composable
private fun SightingDetailContent(
    sighting: ItemRecord,
    storeName: String,
    map: StoreMapRecord?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    val reportedAt = formatReportedAt(sighting.createdAt)
    Text(
        reportedAt,
        color = TreasureColors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(24.dp))
    Eyebrow("Confirmed store location")
    Spacer(Modifier.height(10.dp))
    SightingMap(
        sighting = sighting,
        map = map,
        loading = loading,
        error = error,
        onRetry = onRetry,
    )
    Spacer(Modifier.height(24.dp))
    Eyebrow("Report information")
    Spacer(Modifier.height(10.dp))
    SightingInformation(sighting, storeName)
}

/**
 * Branch order matters. The missing-ids check comes first, then loading wins over any map still
 * held, a loaded map wins over an error, and the last branch covers the time before a load has
 * started or finished.
 */
@Composable
private fun SightingMap(
    sighting: ItemRecord,
    map: StoreMapRecord?,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(Modifier.padding(14.dp)) {
            val storeMapId = sighting.storeMapId
            // Both ids are required; if either is null, the card never reaches the loading, map or
            // retry branches.
            if (sighting.storeId == null || storeMapId == null) {
                MapMessage("No store map was saved with this sighting.")
                return@Column
            }
            when {
                loading -> Box(
                    Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                }
                map != null -> {
                    // A null point still draws the map, but it is marked unconfirmed and the
                    // caption becomes the no-marker notice.
                    val point = sightingMapPoint(sighting, map)
                    IndoorLocationMap(
                        record = map,
                        point = point,
                        confirmed = point != null,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TreasureIcon(TreasureIconType.Map, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (point == null) "The saved map does not include an exact marker."
                            else "Confirmed point on floor ${map.floor}",
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Reached only when the card is not loading and holds no map; the retry passes the
                // same sighting back to the detail view model.
                error != null -> {
                    MapMessage(error)
                    Spacer(Modifier.height(12.dp))
                    PrimaryAction(
                        "Retry map",
                        onRetry,
                        Modifier.fillMaxWidth(),
                        TreasureIconType.Map,
                    )
                }
                else -> MapMessage("Loading the store map...")
            }
        }
    }
}

@Composable
private fun MapMessage(text: String) {
    Text(
        text,
        modifier = Modifier.padding(8.dp),
        color = TreasureColors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun SightingInformation(sighting: ItemRecord, storeName: String) {
    // The GTIN wins when it is not blank; otherwise the SKU is used even when blank, and the check
    // below then hides the row.
    val barcode = sighting.gtin.takeIf(String::isNotBlank) ?: sighting.sku
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DetailRow("Store", storeName)
            // A null price hides the row; the cents value is widened to Long before formatting
            // with the sighting's currency.
            sighting.priceCents?.let {
                DetailRow("Price", formatPrice(it.toLong(), sighting.currency))
            }
            if (barcode.isNotBlank()) DetailRow("Barcode", barcode)
            if (sighting.floor.isNotBlank()) DetailRow("Floor", sighting.floor)
            if (sighting.aisle.isNotBlank()) DetailRow("Aisle", sighting.aisle)
            if (sighting.shelf.isNotBlank()) DetailRow("Shelf", sighting.shelf)
            // Store and availability rows always appear, while barcode, floor, aisle and shelf
            // rows are left out when blank rather than shown empty.
            DetailRow("Availability", availabilityLabel(sighting))
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    // The 0.38/0.62 weights give every row the same split, so labels line up in one column and
    // long values wrap within their share.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.weight(0.38f),
            color = TreasureColors.inkSoft,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            value,
            modifier = Modifier.weight(0.62f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun MissingSighting(loading: Boolean, onBack: () -> Unit) {
    // A spinner shows while the list loads; the not-found message only appears after loading ends
    // without a match.
    if (loading) {
        TreasureLoading("Loading sighting…")
    } else {
        TreasureEmpty(
            TreasureIconType.Camera,
            "Sighting not found",
            "This report is no longer available in your sightings.",
        )
    }
}

// Prefers the saved coordinates, otherwise falls back to the position of the saved map node.
private fun sightingMapPoint(
    sighting: ItemRecord,
    map: StoreMapRecord,
): StoreMapPoint? {
    val x = sighting.mapX
    val y = sighting.mapY
    // Both coordinates must be present; a single saved axis is ignored and the node lookup is used
    // instead.
    if (x != null && y != null) return StoreMapPoint(x.toDouble(), y.toDouble())
    // Takes the first node whose id equals mapNodeId. A null or unknown node id yields null, which
    // means no marker.
    val node = map.geometry.nodes
        .firstOrNull { it.id == sighting.mapNodeId }
    return node?.let { StoreMapPoint(it.x, it.y) }
}

/**
 * The selected store's name is used only when that store is the sighting's store and its name is
 * not blank; otherwise storeId 7 gives "Store #7". If both ids are null they compare equal, but
 * the null name fails the blank check, so the result is "Unknown Store".
 */
private fun sightingStoreName(sighting: ItemRecord, vm: ShopperViewModel): String =
    when {
        sighting.storeId == vm.selectedStore?.id && !vm.selectedStore?.name.isNullOrBlank() ->
            vm.selectedStore?.name.orEmpty()
        sighting.storeId != null -> "Store #${sighting.storeId}"
        else -> "Unknown Store"
    }

private fun availabilityLabel(sighting: ItemRecord): String = when {
    // The soldOut flag and a "sold_out" value both mean sold out and are checked first, so the
    // flag overrides an "in_stock" value; any other value reads as "Reported".
    sighting.soldOut || sighting.availability == "sold_out" -> "Sold out"
    sighting.availability == "in_stock" -> "In stock"
    else -> "Reported"
}
