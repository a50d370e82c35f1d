/*
 * Jetpack Compose screens let a store runner check in at a Store, see offered pick batches, and
 * work one batch from bag preparation through picking, finishing and shopper handoff. Both screens
 * read their state from RunnerFulfillmentViewModel and send every action back through it, while
 * RunnerPolling ties the model's polling to the screen lifecycle. A clock from
 * rememberCurrentInstant ticks once a second, so expiry checks on presence and batches are
 * re-evaluated even when no new data arrives. Check-in runs in a fixed order: a disclosure dialog,
 * then the notification permission on Android 13 and above, then vm.checkIn, whose callback starts
 * RunnerHeartbeatService. Checking out stops that service.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.data.RunnerStoreMembershipRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.fulfillment.RunnerHeartbeatService
import com.torvarix.app.recognition.FulfillmentCodeKind
import com.torvarix.app.routing.closedRoute
import com.torvarix.app.ui.design.Eyebrow
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.util.parsePriceToCents
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Home screen for Runner mode. Store choice, capacity and the pending check-in live only in this
 * composition; profile, presence and batches come from the view model. Content depends on state:
 * signed out shows only a sign-in action, a missing profile shows the error or a no-access notice,
 * and otherwise it shows store choice, shift controls and the list of unexpired batches.
 */
@Composable
fun RunnerHomeScreen(
    vm: RunnerFulfillmentViewModel,
    signedIn: Boolean,
    onBack: () -> Unit,
    onOpenBatch: (Long) -> Unit,
    onRequireSignIn: () -> Unit,
) {
    val context = LocalContext.current
    var selectedStoreId by remember { mutableStateOf<Long?>(null) }
    var capacity by remember { mutableStateOf(2) }
    // Holds the (storeId, capacity) pair chosen when Check in was tapped, so the permission
    // callback and the disclosure dialog start the same check-in the runner asked for. It is
    // cleared on every path out of the flow.
    var pendingCheckIn by remember { mutableStateOf<Pair<Long, Int>?>(null) }
    var showCheckInDisclosure by remember { mutableStateOf(false) }
    var notificationDenied by remember { mutableStateOf(false) }
    // The permission result arrives asynchronously. A grant runs the pending check-in; a denial
    // sets a flag that shows a notice. pendingCheckIn is reset in both cases, so a later result
    // cannot start a stale request.
    val notificationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                pendingCheckIn?.let { (storeId, orderCapacity) ->
                    startRunnerCheckIn(vm, context, storeId, orderCapacity)
                }
            } else {
                notificationDenied = true
            }
            pendingCheckIn = null
        }

    // Keyed on signedIn, so the profile loads once after sign-in and again each time sign-in flips
    // from false to true. It does not load while signed out.
    LaunchedEffect(signedIn) { if (signedIn) vm.refresh() }
    RunnerPolling(vm)
    // Reading this clock makes the screen recompose every second, which lets a presence or batch
    // pass its expiry without a server update.
    val now = rememberCurrentInstant()

    // On Android 13 (TIRAMISU) and above, Continue asks for POST_NOTIFICATIONS and leaves the
    // check-in to the launcher callback. On older versions, where that runtime permission does not
    // exist, Continue starts the check-in right away and clears the pending pair itself.
    if (showCheckInDisclosure) {
        AlertDialog(
            onDismissRequest = {
                showCheckInDisclosure = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCheckInDisclosure = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            pendingCheckIn?.let { (storeId, orderCapacity) ->
                                startRunnerCheckIn(vm, context, storeId, orderCapacity)
                            }
                            pendingCheckIn = null
                        }
                    },
                ) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showCheckInDisclosure = false
                    pendingCheckIn = null
                }) { Text("Cancel") }
            },
            title = { Text("Visible shift notification required") },
            text = {
                Text(
                    "Treasure Hunt shows one ongoing status message while your Runner shift is active so Android can keep GPS heartbeats available while the app is backgrounded. Check out anytime on the Runner screen. Background precise location is not collected.",
                )
            },
        )
    }

    RunnerPage("Runner mode", onBack) {
        Eyebrow("Store-authorized capability")
        Spacer(Modifier.height(12.dp))
        Text("Pick, bag, hand off", style = MaterialTheme.typography.headlineLarge)
        Text("Assignments are exclusive. Prepare the listed bags, handwrite each label, then fill them in route order.", color = TreasureColors.inkSoft)
        Spacer(Modifier.height(18.dp))

        if (!signedIn) {
            RunnerNotice("Sign in with the account approved by the Store.")
            Spacer(Modifier.height(10.dp))
            PrimaryAction("Sign in", onRequireSignIn, Modifier.fillMaxWidth())
            // Returning from the page lambda skips all runner content, so only the sign-in prompt
            // shows while signed out.
            return@RunnerPage
        }
        if (notificationDenied) {
            RunnerNotice("Notification permission is required for visible Runner check-in. Enable it in Android settings, then try again.")
            Spacer(Modifier.height(8.dp))
        }
        // The spinner shows only before any profile has loaded. A refresh after that keeps the
        // existing content on screen instead of replacing it with a spinner.
        if (vm.loading && vm.profile == null) CircularProgressIndicator()
        // The elvis branch renders the notice and then leaves the lambda, because RunnerNotice
        // returns Unit, which becomes the lambda's result. Everything below can rely on a non-null
        // profile.
        val profile = vm.profile ?: return@RunnerPage RunnerNotice(
            vm.error ?: "This account does not currently have Runner access.",
        )

        Text("Profile: ${profile.status.replace('_', ' ')}", style = MaterialTheme.typography.titleMedium)
        // Only memberships whose status is exactly "active" can be chosen. Memberships in any
        // other status are neither listed nor used as the default store.
        val membershipChoices = profile.memberships.filter { it.status == "active" }
        // Falls back to the Store of the current presence, then to the first active membership.
        val selectedStore = selectedStoreId ?: profile.presence?.storeId?.takeIf { id ->
            membershipChoices.any { it.storeId == id }
        } ?: membershipChoices.firstOrNull()?.storeId
        Spacer(Modifier.height(12.dp))
        if (membershipChoices.isEmpty()) {
            RunnerNotice("No active Store membership. A dispatcher must authorize this account.")
        } else {
            Text("Check-in Store", style = MaterialTheme.typography.labelMedium)
            // Tapping a membership stores an explicit choice. That choice then overrides both
            // fallbacks in selectedStore for the rest of this composition.
            membershipChoices.forEach { membership ->
                StoreMembershipChoice(
                    membership = membership,
                    selected = selectedStore == membership.storeId,
                ) {
                    selectedStoreId = membership.storeId
                }
                Spacer(Modifier.height(6.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Order capacity", modifier = Modifier.weight(1f))
                CapacityChoice(1, capacity == 1) { capacity = 1 }
                Spacer(Modifier.size(6.dp))
                CapacityChoice(2, capacity == 2) { capacity = 2 }
            }

            val presence = profile.presence
            // A presence counts as live unless its status is checked_out, off_shift or expired. A
            // null presence is never live, so the check-in button shows.
            val activePresence = presence != null && presence.status !in setOf(
                "checked_out",
                "off_shift",
                "expired",
            )
            // A presence can still be live by status while its heartbeat has lapsed.
            // isRunnerPresenceExpired decides this against the ticking clock. Such a presence gets
            // both a Check in again action and a Check out action.
            val presenceExpired = activePresence && isRunnerPresenceExpired(presence, now)
            if (activePresence && !presenceExpired) {
                // The safe-call operators only satisfy the compiler. This branch runs only when
                // activePresence is true, which requires a non-null presence.
                RunnerNotice("${presence?.status?.replace('_', ' ')} · capacity ${presence?.capacity} · heartbeat ${presence?.heartbeatExpiresAt}")
                Spacer(Modifier.height(8.dp))
                // The heartbeat service is stopped inside the checkOut callback, so it keeps
                // running if the view model never invokes that callback.
                OutlinedButton(
                    onClick = { vm.checkOut { RunnerHeartbeatService.stop(context) } },
                    enabled = !vm.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Check out") }
            } else {
                if (presenceExpired) {
                    RunnerNotice("This shift stopped sending heartbeats, so the Store is no longer offering it work and shoppers here are told no Runner is available. Check in again to go back on shift.")
                    Spacer(Modifier.height(8.dp))
                }
                PrimaryAction(
                    if (presenceExpired) "Check in again" else "Check in and receive work",
                    {
                        // Check in only opens the disclosure dialog. With no store selected the
                        // button is disabled, and this let block would do nothing anyway.
                        selectedStore?.let { storeId ->
                            pendingCheckIn = storeId to capacity
                            showCheckInDisclosure = true
                        }
                    },
                    Modifier.fillMaxWidth(),
                    icon = TreasureIconType.Check,
                    enabled = selectedStore != null && !vm.busy,
                )
                if (presenceExpired) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { vm.checkOut { RunnerHeartbeatService.stop(context) } },
                        enabled = !vm.busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Check out") }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("Assignments", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        // Offers whose time has passed are hidden and only counted.
        val activeBatches = vm.batches.filterNot { isRunnerBatchExpired(it, now) }
        val expiredBatchCount = vm.batches.size - activeBatches.size
        if (activeBatches.isEmpty()) {
            RunnerNotice("No offered or active batches. Polling stays on while this screen is open.")
        }
        if (expiredBatchCount > 0) {
            Spacer(Modifier.height(8.dp))
            RunnerNotice(
                "$expiredBatchCount assignment offer${if (expiredBatchCount == 1) " has" else "s have"} expired. Waiting for another available batch.",
            )
        }
        activeBatches.forEach {
            RunnerBatchCard(it) { onOpenBatch(it.id) }
            Spacer(Modifier.height(8.dp))
        }
        RunnerFeedback(vm.error, vm.message)
    }
}

/**
 * Starts a shift at the given Store and capacity. The heartbeat service is started from the
 * presence the view model hands back, not from the arguments, so its store, version and capacity
 * match what the server recorded.
 */
private fun startRunnerCheckIn(
    vm: RunnerFulfillmentViewModel,
    context: Context,
    storeId: Long,
    capacity: Int,
) {
    vm.checkIn(storeId, capacity) { updated ->
        RunnerHeartbeatService.start(
            context,
            updated.storeId,
            updated.version,
            updated.capacity,
        )
    }
}

/**
 * Batch detail screen. It observes one batch by id and shows its bags, pick list and the actions
 * runnerBatchActions allows at the current time. Dialog state for scanning, marking items
 * unavailable and verifying handoffs lives here; the dialogs call the view model and then clear
 * their state.
 */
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

    // Observation starts when this screen enters composition and stops when it leaves or when vm
    // or id changes. Each id gets a matching stop call.
    androidx.compose.runtime.DisposableEffect(vm, id) {
        vm.observeBatch(id)
        onDispose { vm.stopObservingBatch(id) }
    }
    RunnerPolling(vm)

    // activeBatch may still hold a previously opened batch. The id check keeps that batch off this
    // screen, which shows the spinner until the requested batch arrives.
    val batch = vm.activeBatch?.takeIf { it.id == id }
    val now = rememberCurrentInstant()

    // Each dialog is tied to a nullable item. The dialog closes right after its action is sent to
    // the view model, without waiting for the server result.
    scanItem?.let { item ->
        ScanItemDialog(
            item = item,
            onDismiss = { scanItem = null },
            onConfirm = { gtin, weight, quantity, quality ->
                vm.scanItem(item, gtin, weight, quantity, quality)
                scanItem = null
            }
        )
    }

    unavailableItem?.let { item ->
        UnavailableDialog(
            item = item,
            onDismiss = { unavailableItem = null },
            onSubmit = { reason ->
                vm.markUnavailable(item, reason)
                unavailableItem = null
            }
        )
    }

    // The QR scanner opens over the handoff dialog. A scan either fills the code field or sets an
    // error message, and the scanner closes in both cases.
    if (scanningHandoff) {
        FulfillmentCodeScannerDialog(
            kind = FulfillmentCodeKind.OPAQUE,
            title = "Scan shopper handoff QR",
            onScanned = { value ->
                // Only a code bound to the order being verified is accepted.
                val code = handoffOrderId?.let { orderId -> handoffCodeFromScan(value, orderId) }
                if (code == null) {
                    handoffScanError = "That QR is invalid or belongs to a different order."
                } else {
                    handoffCode = code
                    handoffScanError = null
                }
                scanningHandoff = false
            },
            onDismiss = { scanningHandoff = false }
        )
    }

    // The dialog is open while handoffOrderId is set. Verify sends the typed or scanned code for
    // that order and closes the dialog whatever the outcome.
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
                    // Editing the code clears any earlier scan error, so a stale message does not
                    // sit under a corrected value.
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
        // An expired offer replaces the whole detail view. Find another batch forces a refresh and
        // then navigates back to the home screen.
        if (isRunnerBatchExpired(batch, now)) {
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
        // Computed once per composition from the batch and the ticking clock. Each flag gates its
        // own button below, so the buttons follow status and time without extra state here.
        val actions = runnerBatchActions(batch, now)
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
            // Each bag lists the items whose order id and bag number both match it. A bag with no
            // matching items shows "No planned contents".
            batch.bags.filter { it.orderId == order.orderId }.forEach { bag ->
                val zone = bag.temperatureZone.ifBlank { "standard" }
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
            PrimaryAction("Accept assignment", vm::acceptBatch, Modifier.fillMaxWidth(), TreasureIconType.Check)
        }
        if (actions.canStart) {
            PrimaryAction("Start picking", vm::startBatch, Modifier.fillMaxWidth(), TreasureIconType.Map)
        }
        if (batch.pathPoints.size >= 2) {
            RunnerRouteCanvas(batch.pathPoints)
        }
        Spacer(Modifier.height(12.dp))
        Text("Pick list", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // Items are ordered by id, and the step number is the 1-based position in that order. For
        // example, ids 7, 3 and 9 become steps 2, 1 and 3 for ids 3, 7 and 9.
        batch.items.sortedBy { it.id }.forEachIndexed { itemIndex, item ->
            RunnerItemCard(
                item = item,
                stepNumber = itemIndex + 1,
                enabled = actions.canPick && item.status in setOf("pending", "in_progress"),
                onScan = { scanItem = item },
                onUnavailable = { unavailableItem = item }
            )
            Spacer(Modifier.height(8.dp))
        }
        if (actions.canFinish) {
            PrimaryAction(
                "Finish and create manifests",
                vm::finishBatch,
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
            // Only orders already in handoff_ready get a Verify button. Other orders in the batch
            // are not listed in this section.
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

/**
 * Lists the given memberships as selectable rows spaced 8dp apart. A row is marked selected when
 * its store id equals selectedPickupStoreId, and tapping a row reports that store id.
 */
@Composable
@Suppress("UnusedParameter")
private fun StoreMembershipSelection(
    stores: List<RunnerStoreMembershipRecord>,
    selectedPickupStoreId: Long?,
    onPickupStoreSelected: (Long) -> Unit,
    customerFacingMapAllowed: Boolean
) {
    Text("Your Stores", style = MaterialTheme.typography.titleSmall)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        stores.forEach { membership ->
            StoreMembershipChoice(
                membership = membership,
                selected = selectedPickupStoreId == membership.storeId
            ) {
                onPickupStoreSelected(membership.storeId)
            }
        }
    }
}

/**
 * Full-width tappable row for one Store. When selected, the colors invert and the border is
 * removed. A blank store name falls back to "Store #id".
 */
@Composable
private fun StoreMembershipChoice(
    membership: RunnerStoreMembershipRecord,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) TreasureColors.blue else TreasureColors.paper,
        contentColor = if (selected) TreasureColors.paper else TreasureColors.ink,
        border = if (!selected) BorderStroke(1.dp, TreasureColors.line) else null
    ) {
        Text(
            membership.storeName.takeIf { it.isNotBlank() } ?: "Store #${membership.storeId}",
            modifier = Modifier.padding(14.dp),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The selectable modifier with Role.RadioButton makes accessibility services announce the two
 * capacity options as a radio group. The caller keeps the selected value.
 */
@Composable
private fun CapacityChoice(
    value: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.selectable(
            selected = selected,
            role = Role.RadioButton,
            onClick = onClick
        ),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) TreasureColors.blue else TreasureColors.paper,
        contentColor = if (selected) TreasureColors.paper else TreasureColors.ink,
        border = if (!selected) BorderStroke(1.dp, TreasureColors.line) else null
    ) {
        Text(value.toString(), modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), fontWeight = FontWeight.SemiBold)
    }
}

// Draws one pick batch as a tappable card with its orders, item counts and status.
@Composable
private fun RunnerBatchCard(batch: PickBatchRecord, onClick:   () -> Unit) {
    // Worked example: two orders with 2 and 3 bags, plus 4 items still pending, read "2 orders · 5
    // bags · 4 items left". Items in_progress are not counted as left.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line)
    ) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Batch #${batch.id}", style = MaterialTheme.typography.titleMedium)
                Text("${batch.orders.size} order${if (batch.orders.size == 1) "" else "s"} · ${batch.orders.sumOf { it.bagCount }} bags · ${batch.items.count { it.status == "pending" }} items left", color = TreasureColors.inkSoft)
            }
            Text(batch.status.uppercase(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

// The card that shows one pick batch item with its step number, prices, fallbacks, quality
// rules, bag placement and the scan and unavailable actions.
@Composable
private fun RunnerItemCard(
    item: PickBatchItemRecord,
    stepNumber: Int,
    enabled: Boolean,
    onScan: () -> Unit,
    onUnavailable: () -> Unit,
) {
    // The bag label falls back to "Bag N" when blank. It appears both as the corner tag and in the
    // "Place in" line.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row {
                Column(Modifier.weight(1f)) {
                    Text("STEP $stepNumber", color = TreasureColors.inkSoft, style = MaterialTheme.typography.labelSmall)
                    Text(item.productName.ifBlank { "Item #${item.id}" }, fontWeight = FontWeight.SemiBold)
                    val priceSummary =
                        buildList {
                            item.estimatedUnitPriceCents?.let { add("expected ${formatRunnerCents(it)}") }
                            item.maximumUnitPriceCents?.let { add("max ${formatRunnerCents(it)}") }
                        }.joinToString(" / ")
                    if (priceSummary.isNotEmpty()) {
                        Text(priceSummary, color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                    // Fallbacks are numbered from 1 in list order and show the product name and
                    // the map node id.
                    item.replacementCandidates.forEachIndexed { index, candidate ->
                        Text(
                            "Fallback ${index + 1}: ${candidate.productName} / ${candidate.mapNodeId}",
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("${item.targetQuantity} ${item.unitType} · ${item.status}", color = TreasureColors.inkSoft)
                    if (item.qualityRules.isNotEmpty()) {
                        Text(
                            "Quality: ${qualityRuleSummary(item)}",
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }, style = MaterialTheme.typography.labelMedium)
            }
            val bagLabel = item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }
            Text("Place in $bagLabel", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            if (enabled) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = onScan,
                        modifier = Modifier.weight(1f),
                    ) { Text("Scan") }
                    OutlinedButton(
                        onClick = onUnavailable,
                        modifier = Modifier.weight(1f),
                    ) { Text("Can't find") }
                }
            }
        }
    }
}

/**
 * Collects the GTIN, quantity, price and quality attestation for one item, then hands them to
 * onConfirm. The GTIN can be typed or read by the camera scanner.
 */
@Composable
private fun ScanItemDialog(
    item: PickBatchItemRecord,
    onDismiss: () -> Unit,
    onConfirm: (String, Double, Long, JsonObject) -> Unit
) {
    // Every field is keyed on item.id, so opening the dialog for another item starts from blank
    // fields and the item's target quantity.
    val (gtin, setGtin) = remember(item.id) { mutableStateOf("") }
    val (quantity, setQuantity) = remember(item.id) { mutableStateOf(item.targetQuantity.toString()) }
    val (price, setPrice) = remember(item.id) { mutableStateOf("") }
    val (qualityAttested, setQualityAttested) = remember(item.id) { mutableStateOf(false) }
    val (scanningProduct, setScanningProduct) = remember(item.id) { mutableStateOf(false) }
    // Recomputed on every recomposition. A null result keeps the confirm button disabled.
    val priceCents = parsePriceToCents(price)
    if (scanningProduct) FulfillmentCodeScannerDialog(
        kind = FulfillmentCodeKind.PRODUCT_GTIN,
        title = "Scan product barcode",
        onScanned = { setGtin(it); setScanningProduct(false) },
        onDismiss = { setScanningProduct(false) }
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = gtin.isNotBlank() && quantity.toDoubleOrNull() != null && (priceCents ?: -1L) >= 0L && (item.qualityRules.isEmpty() || qualityAttested), onClick = {
                onConfirm(gtin.trim(), quantity.toDoubleOrNull() ?: 1.0, priceCents ?: 0L, buildJsonObject { put("type", "product_scan"); put("method", "runner_mobile_scan") })
            }) { Text("Place in bag") }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Cancel") }
        },
        title = { Text("${item.productName} → ${item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }}") },
        text = {
            Column {
                Text("Scan the product, then place it in ${item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }}.", color = TreasureColors.inkSoft)
                if (item.qualityRules.isNotEmpty()) {
                    Text("Frozen shopper rule: ${qualityRuleSummary(item)}")
                }
                OutlinedTextField(value = gtin, onValueChange = setGtin, label = { Text("GTIN") }, singleLine = true)
                OutlinedButton(onClick = { setScanningProduct(true) }) { Text("Scan GTIN with camera") }
                OutlinedTextField(value = quantity, onValueChange = setQuantity, label = { Text("Quantity") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                OutlinedTextField(
                    value = price,
                    onValueChange = setPrice,
                    label = { Text("Scanned item total paid, USD") },
                    prefix = { Text("$") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = qualityAttested, onCheckedChange = setQualityAttested)
                    Text("I inspected it: undamaged and compliant with the frozen quality/date rule")
                }
            }
        }
    )
}

/**
 * Joins the quality rules as key=value pairs in the map's iteration order. An empty map gives an
 * empty string, so the result becomes "standard inspection".
 */
private fun qualityRuleSummary(item: PickBatchItemRecord): String = item.qualityRules.entries.joinToString(", ") { (key, value) -> "$key=${value.toString().trim(*charArrayOf())}" }
    .ifBlank { "standard inspection" }

/**
 * Divides by 100 and keeps two decimals, so 1234 becomes "$12.34" and 5 becomes "$0.05".
 */
internal fun formatRunnerCents(cents: Long): String = "\$${String.format("%.2f", cents / 100.0)}"

/**
 * Pads to at least four digits with leading zeros, so 42 becomes "0042". Longer ids such as 12345
 * stay unchanged.
 */
internal fun formatRunnerOrderReference(orderId: Long): String = "" + orderId.toString().padStart(4, '0')

/**
 * Worked example: 1 gives "1 bag", and 0 or 3 give "0 bags" or "3 bags".
 */
private fun formatRunnerBagCount(bags: Int): String = "$bags ${if (bags == 1) "bag" else "bags"}"

// Accepts either a bare six-digit code or a handoff link whose order id matches the expected order.
fun handoffCodeFromScan(value: String, expectedOrderId: Long): String? {
    // Surrounding whitespace is removed before either form is checked, so a trailing newline from
    // a scanner does not cause a rejection.
    val trimmed = value.trim()
    if (trimmed.length == 6 && trimmed.all(Char::isDigit)) return trimmed
    // Anything that is neither six digits nor a link with this exact prefix returns null.
    if (!trimmed.startsWith("treasurehunt://handoff?")) return null
    // Query parts are split on the first '=' only, and parts with no '=' are dropped. A repeated
    // key keeps its last value, because toMap overwrites earlier entries.
    val params = trimmed.substringAfter('?').split('&').mapNotNull { part ->
        part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
    }.toMap()
    if (params["order_id"]?.toLongOrNull() != expectedOrderId) return null
    return params["code"]?.takeIf { it.length == 6 && it.all(Char::isDigit) }
}

/**
 * Lets the runner pick one of three fixed reasons and submit it. The default is not_found, and it
 * resets when a different item opens the dialog.
 */
@Composable
private fun UnavailableDialog(
    item: PickBatchItemRecord,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    var reason by remember(item.id) { mutableStateOf("not_found") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${item.productName} unavailable") },
        text = {
            Column {
                Text("The server applies only the shopper's pre-authorized replacement or skip rule.")
                for (option in listOf("not_found", "quality_failed", "price_exceeded")) {
                    // The option currently chosen has its button disabled, and that disabled state
                    // is the only sign of which reason will be submitted.
                    OutlinedButton(onClick = { reason = option }, enabled = reason != option) {
                        Text(option)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSubmit(reason) }) { Text("Submit") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

// The route canvas that draws stops on a closed path, and the page, notice and
// feedback composables that frame the runner's messages.

@Composable
private fun RunnerPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    TreasurePage(title = title, onBack = onBack, content = content)

/**
 * Shared message box. It fills the width with 13dp padding on a rounded cream surface and is used
 * for notices, warnings and view-model messages.
 */
@Composable
private fun RunnerNotice(text: String) = Surface(
    shape = RoundedCornerShape(10.dp),
    color = TreasureColors.creamDeep,
) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(13.dp),
    )
}

/**
 * Draws the batch route on a dark panel. The points pass through closedRoute first, and the result
 * is remembered per points list so it is recomputed only when the list changes.
 */
@Composable
private fun RunnerRouteCanvas(points: List<StoreMapPoint>) {
    val routePoints = remember(points) {
        if (points.isEmpty()) emptyList() else closedRoute(points.first(), points.drop(1), points.last())
    }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = TreasureColors.darkSurface,
    ) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(1.8f).padding(16.dp)) {
            // Fewer than two route points cannot form a segment, so nothing is drawn.
            if (routePoints.size < 2) return@Canvas
            val minX = routePoints.minOf { it.x }
            val maxX = routePoints.maxOf { it.x }
            val minY = routePoints.minOf { it.y }
            val maxY = routePoints.maxOf { it.y }
            // The span is floored at 1.0, so points that all share one x or y do not cause a
            // division by zero; they line up on the canvas edge instead. For example, x from 10 to
            // 30 on a 200px-wide canvas puts x=20 at 100px.
            val spanX = (maxX - minX).coerceAtLeast(1.0)
            val spanY = (maxY - minY).coerceAtLeast(1.0)
            // Scales a store map point into the canvas area.
            fun DrawScope.routeOffset(point: StoreMapPoint) = Offset(
                x = ((point.x - minX) / spanX * size.width).toFloat(),
                y = ((point.y - minY) / spanY * size.height).toFloat(),
            )
            routePoints.zipWithNext().forEach { (a, b) ->
                drawLine(TreasureColors.paper, routeOffset(a), routeOffset(b), strokeWidth = 5f, cap = StrokeCap.Round)
            }
            // The start point gets a larger accent dot with radius 9, and the end point a smaller
            // paper-colored dot with radius 7, so the two ends are distinguishable when they
            // overlap.
            drawCircle(Color(0xFFF2B84B), radius = 9f, center = routeOffset(routePoints.first()))
            drawCircle(TreasureColors.paper, radius = 7f, center = routeOffset(routePoints.last()))
        }
    }
}

/**
 * Shows the error in the theme's error color and then the notice box. Either or both can appear,
 * and nulls render nothing.
 */
@Composable
private fun RunnerFeedback(error: String?, notice: String?) {
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 10.dp)) }
    notice?.let { Spacer(Modifier.height(8.dp)); RunnerNotice(it) }
}

/**
 * Hands the model's begin and end polling callbacks to LifecyclePolling. They are remembered per
 * model, so each recomposition passes the same function references instead of new ones.
 */
@Composable
private fun RunnerPolling(model: RunnerFulfillmentViewModel) {
    LifecyclePolling(
        model,
        remember(model) { model::beginPolling },
        remember(model) { model::endPolling },
    )
}

/** Current time, refreshed once a second while composed. */
@Composable
private fun rememberCurrentInstant(): Instant {
    // The loop runs in the LaunchedEffect coroutine and is cancelled when the caller leaves
    // composition. Each write makes every reader recompose with the new time.
    val value = remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            value.value = Instant.now()
        }
    }
    return value.value
}

/**
 * Assigns the value directly to the given state holder. Each of the setters below does the same
 * for its own state type.
 */
private fun setHomeLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setHomePair(state: MutableState<Pair<Long, Int>?>, value: Pair<Long, Int>?) {
    state.value = value
}

private fun setBatchItemFirst(state: MutableState<PickBatchItemRecord?>, value: PickBatchItemRecord?) {
    state.value = value
}

private fun setBatchItemSecond(state: MutableState<PickBatchItemRecord?>, value: PickBatchItemRecord?) {
    state.value = value
}

private fun setBatchLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setBatchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBatchTextSecond(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Same direct assignment as the other setters, for a text state. An empty string is stored as is.
 */
private fun setScanTextFirst(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScanTextSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScanTextThird(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUnavailableText(state: MutableState<String>, value: String) {
    state.value = value
}
