/*
 * Composable UI for a runner fulfillment flow: a pickup batch detail screen, an order search
 * filter, a fixed checkout policy notice and a capacity picker. The batch screen loads its batch,
 * items and matching schedule stop from RunnerFulfillmentRepository in a LaunchedEffect keyed on
 * the batch ID. It then renders a header, one panel per item and a readiness summary from
 * deriveBatchReadiness. The filter and capacity picker hold only input state: the filter hands
 * parsed values to onSearch, and the picker hoists both of its values through callbacks. The route
 * and search buttons are disabled while busy is true.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.data.RunnerStoreMembershipRecord
import com.torvarix.app.ui.design.TreasureColors
import kotlinx.coroutines.launch

/**
 * Shows one pickup batch: a loading or error state until the batch record arrives, then the
 * header, the item panels and the readiness summary. Both back navigation and each item panel's
 * runtime action lead to onOpenActiveBatch.
 */
@Composable
private fun BatchDetailScreen(
    repository: RunnerFulfillmentRepository,
    batchId: Long,
    busy: Boolean,
    onOpenShopper: (Long) -> Unit,
    onOpenActiveBatch: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // All four states are keyed on batchId, so opening a different batch starts from empty values
    // instead of showing the previous batch while it loads.
    var batch by remember(batchId) { mutableStateOf<PickBatchRecord?>(null) }
    var items by remember(batchId) { mutableStateOf<List<PickBatchItemRecord>>(emptyList()) }
    var stop by remember(batchId) { mutableStateOf<RunnerSchedulerStop?>(null) }
    var error by remember(batchId) { mutableStateOf<String?>(null) }

    // The batch is assigned before the items are fetched, so if getBatchItems throws, the header
    // still shows, with the error under it, instead of the retry panel.
    LaunchedEffect(batchId) {
        try {
            val loaded = repository.getBatchDetail(batchId)
            batch = loaded
            items = repository.getBatchItems(batchId)
            // The stop is matched by type BATCH_PICKUP and the same ID as the batch. With no
            // schedule or no match it stays null, and the item panels receive "unavailable" as
            // customerRef.
            stop = loaded?.let { currentBatch ->
                repository.getSchedule()?.stops?.firstOrNull {
                    it.stopType == "BATCH_PICKUP" && it.id == currentBatch.id
                }
            }
            error = null
        } catch (loadError: Throwable) {
            error = loadError.message ?: "Could not load pickup batch."
        }
    }

    PaperScaffold(
        title = "Pickup batch",
        subtitle = "Collect every paid item in this batch before routing any orders.",
        onBack = onOpenActiveBatch
    ) {
        // A null batch with no error means loading is still in progress; an error with no batch
        // shows the retry panel.
        if (batch == null) {
            item {
                if (error == null) {
                    LoadingPanel("Loading pickup batch")
                } else {
                    ErrorPanel(error ?: "Pickup batch unavailable.") {
                        // Retry clears the error first, so the panel switches back to the loading
                        // view while the calls run. It reloads only the batch and its items.
                        scope.launch {
                            error = null
                            try {
                                batch = repository.getBatchDetail(batchId)
                                items = repository.getBatchItems(batchId)
                            } catch (retryError: Throwable) {
                                error = retryError.message ?: "Could not load pickup batch."
                            }
                        }
                    }
                }
            }
        } else {
            item {
                PrimaryPanel {
                    Text(
                        batch?.storeName ?: "Store batch",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    // batch is a delegated state property, so Kotlin cannot smart-cast it to
                    // non-null in this branch; the safe calls are needed even though this branch
                    // runs only when batch was non-null.
                    DetailLine("Status", formatEnum(batch?.status.orEmpty()))
                    DetailLine("Paid items", batch?.itemCount.toString())
                    // The route button appears only when the batch has a routeUrl.
                    batch?.routeUrl?.let { url ->
                        Button(
                            onClick = { openExternalUrl(url) },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Open store route")
                        }
                    }
                    // Shows errors raised after the batch loaded, such as a failed items load.
                    ErrorText(error)
                }
            }

            // Item IDs serve as list keys, so each panel keeps its identity across reloads; the
            // IDs must be unique within the list.
            items(items, key = { it.id }) { batchItem ->
                BatchItemPanel(
                    item = batchItem,
                    itemCount = items.size,
                    busy = busy,
                    customerRef = stop?.id ?: "unavailable",
                    onOpenShopper = onOpenShopper,
                    onOpenBatchRuntime = { onOpenActiveBatch() }
                )
            }

            item {
                // Recomputed only when batch or items change. The batch counts as deauthorized
                // when its reauthorization status is DEAUTHORIZED or its status is CANCELED. Items
                // whose status begins with REMOVED_BEFORE_ are left out of the paid amounts; for
                // example, three items with one such status pass two amounts.
                val readiness = remember(batch, items) {
                    deriveBatchReadiness(
                        batchDeauthorized = batch?.reauthorizationStatus == "DEAUTHORIZED" ||
                            batch?.status == "CANCELED",
                        itemPaidAmounts = items
                            .filterNot { it.status.startsWith("REMOVED_BEFORE_") }
                            .map { it.paidAmount }
                    )
                }
                PrimaryPanel {
                    Text(
                        "Batch readiness",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The progress and cash lines sit in a SelectionContainer so their text can be
                    // selected and copied.
                    SelectionContainer {
                        DetailLine("Pickup progress", "${readiness.completedItems.size}/${readiness.totalItems} removed-before items classified")
                        DetailLine("Paid-item cash", formatCents(readiness.paidInventoryTotalCents))
                    }
                    DetailLine(
                        "Ready for downstream allocation",
                        if (readiness.readyForDownstreamAllocation) "Yes" else "No",
                        highlighted = true
                    )
                    // Each blocking reason is formatted through formatEnum in the error colour; an
                    // empty list shows a single all-clear line instead.
                    if (readiness.blockingReasons.isEmpty()) {
                        Text("No blocking issues remain.")
                    } else {
                        readiness.blockingReasons.forEach { reason ->
                            Text(formatEnum(reason), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Collects search criteria and calls onSearch only when the button is pressed, passing the trimmed
 * query, mode, store ID, radius in whole miles and sort key.
 */
@Composable
private fun BrowseOrdersFilter(
    busy: Boolean,
    onSearch: (String, CollectionMode?, Long?, Long?, String) -> Unit
) {
    // The text inputs use rememberSaveable and survive configuration changes; mode and sort use
    // plain remember and reset to null and "oldest".
    var query by rememberSaveable { mutableStateOf("") }
    var mode by remember { mutableStateOf<CollectionMode?>(null) }
    var storeText by rememberSaveable { mutableStateOf("") }
    var radiusText by rememberSaveable { mutableStateOf("") }
    var sort by remember { mutableStateOf("oldest") }
    val parsedStoreId = storeText.toLongOrNull()
    // The field keeps digits only, so parsing fails only on overflow. The input is also invalid
    // when it parses to zero, as with "0" or "000".
    val storeIdInputInvalid = storeText.isNotBlank() &&
        (parsedStoreId == null || parsedStoreId <= 0L)

    PrimaryPanel {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Order, store, city, or state") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        CollectionModeSelector(
            busy = busy,
            label = "Mode",
            currentMode = mode,
            onModeSelected = { mode = it }
        )
        OutlinedTextField(
            value = storeText,
            onValueChange = { storeText = it.filter(Char::isDigit) },
            label = { Text("Store ID") },
            isError = storeIdInputInvalid,
            supportingText = {
                if (storeIdInputInvalid) {
                    Text("Enter a valid store ID.", color = MaterialTheme.colorScheme.error)
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = radiusText,
            onValueChange = { radiusText = it.filter(Char::isDigit) },
            label = { Text("Radius (miles)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Text("Sort")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Oldest leaves the mode untouched, while Highest Payout and Nearest also set the mode
            // to CA3.
            FilterChip(selected = sort == "oldest", onClick = { sort = "oldest" }, label = { Text("Oldest") })
            FilterChip(
                selected = sort == "payout", onClick = {
                    mode = CollectionMode.CA3
                    sort = "payout"
                }, label = { Text("Highest Payout") })
            FilterChip(
                selected = sort == "nearest", onClick = {
                    mode = CollectionMode.CA3
                    sort = "nearest"
                }, label = { Text("Nearest") })
        }
        val minimumShopperPayoutRadiusMiles = RunnerMapContract.MINIMUM_SHOPPER_PAYOUT_RADIUS_MILES
        val radiusMiles = radiusText.toDoubleOrNull()
        // A radius at or above the payout minimum searches by area instead of a single store.
        val searchStoreId = when {
            storeText.isBlank() -> null
            // -1 stands for an unusable store ID; the same condition also disables the Search
            // button.
            parsedStoreId == null || parsedStoreId <= 0L -> -1L
            // With store "42" and a radius at or above the minimum, searchStoreId becomes null;
            // below the minimum or with a blank radius it stays 42.
            radiusMiles != null && radiusMiles >= minimumShopperPayoutRadiusMiles -> null
            else -> parsedStoreId
        }
        Button(
            onClick = { onSearch(query.trim(), mode, searchStoreId, radiusMiles?.toLong(), sort) },
            enabled = !busy && !storeIdInputInvalid,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Search orders")
        }
    }
}

/**
 * A fixed notice of which checkout each collection mode uses; it reads no state.
 */
@Composable
private fun CheckoutPolicyNoticePanel() {
    PrimaryPanel {
        Text("Checkout flow", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        DetailLine("CA1 and CA2", "Uses store checkout")
        DetailLine("Canada CA3", "Requires resident-entered tax entitlement")
        DetailLine("Unknown", "Stays blocked until checkout requirements are loaded")
    }
}

/**
 * Stateless picker: both the chosen capacity and the optional override live with the caller and
 * change only through the callbacks.
 */
@Composable
private fun CapacitySelection(
    selectedCapacity: Int?,
    onCapacitySelected: (Int?) -> Unit,
    capOverride: Int?,
    onCapOverrideChange: (Int?) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Expected requests", style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each chip reports its own fixed value, so this code passes only 3, 5 or 8 and never
            // null to onCapacitySelected.
            CapacityChoice(value = 3, selected = selectedCapacity == 3) { onCapacitySelected(3) }
            CapacityChoice(value = 5, selected = selectedCapacity == 5) { onCapacitySelected(5) }
            CapacityChoice(value = 8, selected = selectedCapacity == 8) { onCapacitySelected(8) }
        }

        // An override outside MIN_OVERRIDE..MAX_OVERRIDE is flagged but still passed to the
        // caller; null means the field is blank and is never flagged.
        val capacityInvalid = capOverride != null &&
            capOverride !in RunnerCapacityOption.MIN_OVERRIDE..RunnerCapacityOption.MAX_OVERRIDE
        OutlinedTextField(
            value = capOverride?.toString().orEmpty(),
            onValueChange = { raw ->
                val digits = raw.filter(Char::isDigit).take(2)
                onCapOverrideChange(digits.toIntOrNull())
            },
            label = { Text("Runner cap override (optional)") },
            isError = capacityInvalid,
            supportingText = when {
                capacityInvalid -> {
                    {
                        Text(
                            "Use ${RunnerCapacityOption.MIN_OVERRIDE}-${RunnerCapacityOption.MAX_OVERRIDE} or leave blank.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }

                else -> null
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
