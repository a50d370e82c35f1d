/*
 * Shows the signed-in user's own item reports as a paged list, reading all of its state from
 * ShopperViewModel and sending taps back through callbacks. MySightingsScreen refreshes the list
 * once sign-in is known. It then picks exactly one panel: a sign-in prompt, a loading state, an
 * error, an empty state, or the list of SightingCard rows with a paging footer. Cards turn each
 * ItemRecord into display text through AvailabilityBadge, formatPrice and formatReportedAt. The
 * two formatting helpers are public and can be used outside this screen.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.ui.design.LoadingMoreFooter
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureLoading
import com.torvarix.app.ui.design.TreasurePage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Instant carries no zone, so formatting it needs withZone, or format throws. Times show in the
 * device's zone as it was when this value was first built. ofPattern uses the default locale, so
 * the month name and AM/PM marker follow it.
 */
private val ReportedAtFormatter =
    DateTimeFormatter.ofPattern("MMM d, yyyy · h:mm a").withZone(ZoneId.systemDefault())

/**
 * The caller owns navigation. The callbacks only report a back press, a tapped report id, the
 * report action or a sign-in request.
 */
@Composable
fun MySightingsScreen(
    vm: ShopperViewModel,
    onBack: () -> Unit,
    onOpenSighting: (Long) -> Unit,
    onReportItem: () -> Unit,
    onRequireSignIn: () -> Unit,
) {
    // This is keyed on signedIn, so it runs on first composition and again on each sign-in change.
    // Signing out causes no refresh; the when below then shows the sign-in prompt.
    LaunchedEffect(vm.signedIn) {
        if (vm.signedIn) vm.refreshMySightings()
    }

    // The metric is null for an empty list, so no count is shown. With 20 loaded reports and more
    // pages, it reads "20+ reports".
    val sightings = vm.mySightings
    TreasurePage(
        title = "My sightings",
        onBack = onBack,
        // The list below scrolls by itself; a scrolling page would give it no height bound.
        scrollable = false,
        metric = sightings.takeIf { it.isNotEmpty() }?.let {
            "${it.size}${if (vm.sightingsHasMore) "+" else ""} reports"
        },
    ) {
        // Branch order matters. Sign-in is checked first. Loading and error take the whole page
        // only while nothing is loaded; once rows exist, both go to the footer so the loaded rows
        // stay visible.
        when {
            !vm.signedIn -> SignInForSightings(onRequireSignIn)
            vm.mySightingsLoading && sightings.isEmpty() -> TreasureLoading(label = "Loading your sightings...")
            // SightingsError replaces a blank message with its own text, so orEmpty just hands it
            // an empty string.
            vm.mySightingsError != null && sightings.isEmpty() ->
                SightingsError(vm.mySightingsError.orEmpty()) { vm.refreshMySightings() }
            sightings.isEmpty() -> EmptySightings(onReportItem)
            else -> LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row's state tied to its report across refreshes and
                // appends. LazyColumn rejects duplicate keys, so ids in the list must be unique.
                items(sightings, key = { it.id }) { record ->
                    SightingCard(
                        sighting = record,
                        currentStoreId = vm.selectedStoreId,
                        currentStoreName = vm.selectedStoreName.orEmpty(),
                        onClick = { onOpenSighting(record.id) },
                    )
                }
                // This string key cannot clash with the Long ids above. The footer is always the
                // last item and gets the load, has-more and error state to decide what to show.
                item(key = "load-more") {
                    LoadingMoreFooter(
                        loading = vm.mySightingsLoading,
                        hasMore = vm.sightingsHasMore,
                        error = vm.mySightingsError,
                        onLoadMore = vm::loadMoreMySightings,
                    )
                }
            }
        }
    }
}

@Composable
internal fun SignInForSightings(onRequireSignIn: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.creamDeep,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TreasureIcon(TreasureIconType.Person, Modifier.size(27.dp))
            Spacer(Modifier.height(14.dp))
            Text("Sign in to see your sightings", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                "Contribution history is private and linked to your account.",
                style = MaterialTheme.typography.bodyMedium,
                color = TreasureColors.inkSoft,
            )
            Spacer(Modifier.height(16.dp))
            PrimaryAction(
                label = "Open Profile",
                onClick = onRequireSignIn,
                modifier = Modifier.fillMaxWidth(),
                icon = TreasureIconType.Person,
            )
        }
    }
}

@Composable
internal fun EmptySightings(onReportItem: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TreasureIcon(TreasureIconType.Camera, Modifier.size(30.dp))
            Spacer(Modifier.height(12.dp))
            Text("No sightings yet", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Photograph an item and its shelf price to add your first report.",
                style = MaterialTheme.typography.bodySmall,
                color = TreasureColors.inkSoft,
            )
            Spacer(Modifier.height(16.dp))
            PrimaryAction(
                label = "Report an item",
                onClick = onReportItem,
                modifier = Modifier.fillMaxWidth(),
                icon = TreasureIconType.Camera,
            )
        }
    }
}

@Composable
internal fun SightingsError(message: String, onRetry: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.creamDeep,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = message.ifBlank { "Could not load your sightings." },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.width(12.dp))
            // clickable comes before padding, so the 8dp padding is part of the tap target.
            Text(
                text = "Retry",
                modifier = Modifier.clickable(onClick = onRetry).padding(8.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Builds every line of a report row from the record alone, plus the selected store, which is used
 * only to name the store.
 */
@Composable
internal fun SightingCard(
    sighting: ItemRecord,
    currentStoreId: Long?,
    currentStoreName: String,
    onClick: () -> Unit,
) {
    // Use the selected store's name when the report belongs to that store.
    val storeLabel = when {
        // If the report's storeId is 12 and the selected store is 12, named "Main St", the label
        // is "Main St". Any other non-null id gives "Store #12".
        sighting.storeId == currentStoreId && currentStoreName.isNotBlank() -> currentStoreName
        sighting.storeId != null -> "Store #${sighting.storeId}"
        else -> "Unknown Store"
    }
    // Blank parts are dropped. Floor "2", aisle "" and shelf "B" give "Floor 2 · Shelf B". All
    // blank gives an empty string, which hides the location line below.
    val location = listOfNotNull(
        sighting.floor.takeIf { it.isNotBlank() }?.let { "Floor $it" },
        sighting.aisle.takeIf { it.isNotBlank() }?.let { "Aisle $it" },
        sighting.shelf.takeIf { it.isNotBlank() }?.let { "Shelf $it" },
    ).joinToString(" · ")

    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(TreasureColors.creamDeep, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    TreasureIcon(TreasureIconType.Camera, Modifier.size(21.dp))
                }
                Spacer(Modifier.width(13.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The title falls back from name to gtin to sku, then to fixed text, so a row
                    // never has a blank title.
                    Text(
                        sighting.name.ifBlank { sighting.gtin.ifBlank { sighting.sku.ifBlank { "Item report" } } },
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        storeLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = TreasureColors.inkSoft,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Sits after the weighted column, so it keeps its own width and long titles wrap
                // or get cut instead.
                AvailabilityBadge(sighting)
            }
            Spacer(Modifier.height(12.dp))
            // A createdAt that cannot be parsed is shown as-is, not dropped.
            Text(formatReportedAt(sighting.createdAt), style = MaterialTheme.typography.labelSmall, color = TreasureColors.inkSoft)
            if (location.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(location, style = MaterialTheme.typography.bodySmall, color = TreasureColors.inkSoft)
            }
            // There is no price line when priceCents is null. A zero price still shows, as
            // "$0.00".
            sighting.priceCents?.let { cents ->
                Spacer(Modifier.height(4.dp))
                Text(
                    formatPrice(cents, sighting.currency),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            (sighting.gtin.ifBlank { sighting.sku }).takeIf { it.isNotBlank() }?.let { barcode ->
                Spacer(Modifier.height(4.dp))
                // The gtin is shown if set, otherwise the sku. The line is skipped when both are
                // blank.
                Text("Barcode $barcode", style = MaterialTheme.typography.bodySmall, color = TreasureColors.inkSoft)
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("View details", style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(6.dp))
                TreasureIcon(TreasureIconType.Arrow, Modifier.size(16.dp))
            }
        }
    }
}

@Composable
private fun AvailabilityBadge(record: ItemRecord) {
    val label = when {
        // The soldOut flag wins over the availability string. Any value other than "sold_out" or
        // "in_stock", including an empty one, shows "REPORTED".
        record.soldOut || record.availability == "sold_out" -> "SOLD OUT"
        record.availability == "in_stock" -> "IN STOCK"
        else -> "REPORTED"
    }
    Surface(shape = CircleShape, color = TreasureColors.creamDeep) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Blank or USD in any case gets a leading dollar sign: 1299 with "usd" gives "$12.99". Any other
 * code follows the amount in upper case: 500 with "eur" gives "5.00 EUR". Locale.US fixes the
 * decimal point whatever the device locale.
 */
fun formatPrice(priceCents: Long, currency: String): String {
    // Dividing by 100.0 makes a Double, so %.2f rounds, and negative cents format with a leading
    // minus.
    val dollars = priceCents / 100.0
    return if (currency.equals("USD", ignoreCase = true) || currency.isBlank()) {
        "$" + "%.2f".format(Locale.US, dollars)
    } else {
        "%.2f %s".format(Locale.US, dollars, currency.uppercase(Locale.ROOT))
    }
}

/**
 * Instant.parse accepts only an ISO-8601 instant in UTC, ending in Z. An offset or plain local
 * date-time fails and falls to getOrElse.
 */
fun formatReportedAt(value: String): String =
    runCatching { ReportedAtFormatter.format(Instant.parse(value)) }.getOrElse {
        // A failed parse shows the raw stored text. Only a blank value gets the placeholder, so
        // the reported-at line is never empty.
        value.ifBlank { "Reported date unavailable" }
    }
