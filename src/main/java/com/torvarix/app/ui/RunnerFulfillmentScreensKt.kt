package com.torvarix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.recognition.FulfillmentCodeKind
import com.torvarix.app.ui.design.Eyebrow
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType

@Composable
fun RunnerBatchDetailScreen(
    vm: RunnerFulfillmentViewModel,
    id: Long,
    onBack: () -> Unit
) {
    var scanItem by remember { mutableStateOf<PickBatchItemRecord?>(null) }
    var unavailableItem by remember { mutableStateOf<PickBatchItemRecord?>(null) }
    var handoffOrderId by remember { mutableStateOf<Long?>(null) }
    var handoffCode by remember { mutableStateOf("") }
    var scanningHandoff by remember { mutableStateOf(false) }
    var handoffScanError by remember { mutableStateOf<String?>(null) }

    // Keyed on both vm and id, so opening a different batch stops observing the old one and starts
    // on the new one; leaving the screen always stops observation.
    androidx.compose.runtime.DisposableEffect(vm, id) {
        vm.observeBatch(id)
        onDispose { vm.stopObservingBatch(id) }
    }
    RunnerPolling(vm)

    // activeBatch can still hold another batch while the new one loads; the id check shows the
    // spinner instead of the wrong batch's contents.
    val batch = vm.activeBatch?.takeIf { it.id == id }
    // This one instant drives both the expiry check and the action flags below, so the two always
    // agree.
    val now = rememberCurrentInstant()

    scanItem?.let { item ->
        ScanItemDialog(
            item = item,
            onDismiss = { scanItem = null },
            onScan = { gtin, weight, quantity, quality ->
                vm.scanItem(item, gtin, weight, quantity, quality)
                scanItem = null
            }
        )
    }

    unavailableItem?.let { item ->
        UnavailableDialog(
            item = item,
            onDismiss = { unavailableItem = null },
            onConfirm = { reason ->
                vm.markUnavailable(item, reason)
                unavailableItem = null
            }
        )
    }

    // The scanner opens on top of the verify dialog. With no order selected, handoffOrderId is
    // null, so any scan ends in the error message.
    if (scanningHandoff) {
        FulfillmentCodeScannerDialog(
            expectedKind = FulfillmentCodeKind.OPAQUE,
            title = "Scan shopper handoff QR",
            onResult = { value ->
                // Only a code bound to the order being verified is accepted.
                val code = handoffOrderId?.let { orderId -> handoffCodeFromScan(value, orderId) }
                if (code == null) {
                    handoffScanError = "That QR is invalid or belongs to a different order."
                } else {
                    // A valid scan overwrites whatever was typed into the code field.
                    handoffCode = code
                    handoffScanError = null
                }
                scanningHandoff = false
            },
            onDismiss = { scanningHandoff = false }
        )
    }

    handoffOrderId?.let { orderId ->
        AlertDialog(
            onDismissRequest = { handoffOrderId = null },
            confirmButton = {
                Button(onClick = {
                    vm.verifyHandoff(orderId, handoffCode)
                    handoffOrderId = null
                }) {
                    Text("Verify")
                }
            },
            dismissButton = {
                TextButton(onClick = { handoffOrderId = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Verify ${formatRunnerOrderReference(orderId)}") },
            text = {
                Column {
                    OutlinedTextField(
                        value = handoffCode,
                        onValueChange = {
                            handoffCode = it
                            handoffScanError = null
                        },
                        label = { Text("Handoff code") },
                        singleLine = true
                    )
                    OutlinedButton(onClick = { scanningHandoff = true }) {
                        Text("Scan QR")
                    }
                    handoffScanError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }

    RunnerPage("Batch #$id", onBack) {
        if (batch == null) {
            CircularProgressIndicator()
            RunnerFeedback(vm.error, vm.message)
            return@RunnerPage
        }
        // An expired offer stops here, so none of the bag, pick-list or action controls are drawn
        // for it.
        if (batch.isRunnerBatchExpired(now)) {
            Eyebrow("Expired")
            Spacer(Modifier.height(10.dp))
            Text("This assignment offer expired.", style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(12.dp))
            RunnerNotice(
                "This batch can no longer be accepted. Return to Runner mode and choose the newest available batch."
            )
            Spacer(Modifier.height(14.dp))
            PrimaryAction(
                label = "Find another batch",
                onClick = {
                    vm.refresh(true)
                    onBack()
                },
                modifier = Modifier.fillMaxWidth(),
                icon = TreasureIconType.List
            )
            return@RunnerPage
        }
        val actions = batch.runnerBatchActions(now)
        Eyebrow(batch.status.replace('_', ' '))
        Spacer(Modifier.height(10.dp))
        Text(
            text = batch.storeName.ifBlank { "Store #${batch.storeId}" },
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            "${batch.orders.size} order${if (batch.orders.size == 1) "" else "s"} · lease ${batch.leaseExpiresAt}",
            color = TreasureColors.inkSoft
        )
        Spacer(Modifier.height(12.dp))
        Text("Prepare bags", style = MaterialTheme.typography.titleMedium)
        batch.orders.forEach { order ->
            RunnerNotice(
                "${order.orderReference.ifBlank { formatRunnerOrderReference(order.orderId) }}: prepare ${formatRunnerBagCount(order.bagCount)} and handwrite the numbered labels below."
            )
            batch.bags.filter { it.orderId == order.orderId }.forEach { bag ->
                val zone = bag.temperatureZone.ifBlank { "standard" }
                // Items are matched on both order and bag number, so bags with the same number in
                // different orders never share contents. With no matches the string is empty and
                // the fallback text shows.
                val planned = batch.items.filter {
                    it.orderId == bag.orderId && it.bagNumber == bag.number
                }.joinToString(", ") { item ->
                    item.productName.ifBlank { "Item #${item.id}" }
                }
                Text(
                    "${bag.label} · $zone · ${bag.plannedUnits} planned units · ${bag.itemCount} line${if (bag.itemCount == 1) "" else "s"}",
                    modifier = Modifier.padding(start = 12.dp, top = 5.dp),
                    color = TreasureColors.inkSoft
                )
                Text(
                    planned.ifBlank { "No planned contents" },
                    modifier = Modifier.padding(start = 12.dp),
                    color = TreasureColors.inkSoft,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        if (actions.canAccept) {
            PrimaryAction("Accept assignment", vm::accept, Modifier.fillMaxWidth(), TreasureIconType.Check)
        }
        if (actions.canStart) {
            PrimaryAction("Start picking", vm::start, Modifier.fillMaxWidth(), TreasureIconType.Map)
        }
        // A route line needs at least two points; with fewer, no canvas is drawn.
        if (batch.pathPoints.size >= 2) {
            RunnerRouteCanvas(batch.pathPoints)
        }
        Spacer(Modifier.height(12.dp))
        Text("Pick list", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // Sorting by id keeps the 1-based item numbers stable whatever order the server returns.
        batch.items.sortedBy { it.id }.forEachIndexed { itemIndex, item ->
            RunnerItemCard(
                item = item,
                index = itemIndex + 1,
                canPick = actions.canPick && item.status in setOf("pending", "in_progress"),
                onPick = { scanItem = item },
                onUnavailable = { unavailableItem = item }
            )
            Spacer(Modifier.height(8.dp))
        }
        if (actions.canFinish) {
            PrimaryAction(
                "Finish and create manifests",
                vm::finish,
                Modifier.fillMaxWidth(),
                TreasureIconType.Check
            )
        }
        if (actions.canHandoff) {
            Spacer(Modifier.height(18.dp))
            Text("Shopper-confirmed handoffs", style = MaterialTheme.typography.headlineSmall)
            Text(
                "The server rejects every code until the shopper confirms the final items.",
                color = TreasureColors.inkSoft
            )
            // Only orders in handoff_ready get a verify button, even when the batch allows
            // handoffs.
            batch.orders.filter { it.status == "handoff_ready" }.forEach { order ->
                OutlinedButton(
                    onClick = { handoffOrderId = order.orderId },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Verify ${order.orderReference.ifBlank { formatRunnerOrderReference(order.orderId) }}")
                }
            }
        }
        RunnerFeedback(vm.error, vm.message)
    }
}
