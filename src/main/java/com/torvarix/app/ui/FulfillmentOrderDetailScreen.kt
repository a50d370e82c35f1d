/*
 * Shows one Runner order to the shopper and carries out its actions through
 * FulfillmentShopperViewModel. While composed, the screen observes the order and hands the view
 * model's beginPolling and endPolling to LifecyclePolling. Order details render only once
 * vm.activeOrder carries the requested id. shopperOrderActions decides which action buttons
 * appear, and vm.busy disables them while a call runs. When shouldAutomaticallyTrackLocation
 * holds, the journey section starts the tracking service and shows whether location sharing is
 * running.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.fulfillment.JourneyTrackingService
import com.torvarix.app.fulfillment.hasVisibleJourneyPermissions
import com.torvarix.app.ui.design.ActionStyle
import com.torvarix.app.ui.design.PageKind
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureLoading
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.util.formatCents

/**
 * One Runner order: pay the commitment fee (checkout in the browser), share location on the way,
 * report arrival, confirm or reject the final manifest, show the handoff code, cancel.
 */
@Composable
fun FulfillmentOrderDetailScreen(
    vm: FulfillmentShopperViewModel,
    orderId: Long,
    onBack: () -> Unit,
) {
    // Keyed on vm and orderId, so switching to another order stops observing the old one before
    // the new one is observed.
    DisposableEffect(vm, orderId) {
        vm.observeOrder(orderId)
        onDispose { vm.stopObservingOrder(orderId) }
    }
    // Remembered per vm, so the same callback instances reach LifecyclePolling on every
    // recomposition.
    LifecyclePolling(orderId, remember(vm) { vm::beginPolling }, remember(vm) { vm::endPolling })
    // The view model may still hold a different order, for example right after a switch; that
    // counts as not loaded yet.
    val order = vm.activeOrder?.takeIf { it.id == orderId }
    TreasurePage(title = order?.orderReference?.ifBlank { null } ?: "Runner order", kind = PageKind.Detail, onBack = onBack) {
        vm.error?.let { TreasureNotice(it, error = true) }
        vm.message?.let { TreasureNotice(it) }
        if (order == null) {
            // The spinner shows only without an error, so a failed load leaves just the error
            // notice.
            if (vm.error == null) TreasureLoading("Loading order")
        } else {
            FulfillmentOrderDetail(vm, order)
        }
    }
}

@Composable
private fun FulfillmentOrderDetail(vm: FulfillmentShopperViewModel, order: FulfillmentOrderRecord) {
    val actions = shopperOrderActions(order)
    val uriHandler = LocalUriHandler.current
    Spacer(Modifier.height(Space.md))
    Text(order.listName.ifBlank { order.storeName }, style = MaterialTheme.typography.titleMedium)
    // Underscores in the status become spaces, e.g. "ready_for_pickup" shows as "ready for
    // pickup".
    Text("${order.storeName} · ${order.status.replace('_', ' ')}", color = TreasureColors.inkSoft)
    order.feeQuote?.let { fee ->
        Text("Commitment fee ${formatCents(fee.feeCents)} ${fee.currency}")
        if (fee.refundTerms.isNotBlank()) Text(fee.refundTerms, color = TreasureColors.inkSoft)
    }
    Spacer(Modifier.height(Space.lg))
    SectionTitle("Items")
    for (item in order.items) {
        // Whole quantities lose their ".0", so 2.0 shows as "2", while 1.5 stays "1.5".
        val quantity = item.targetQuantity.toString().removeSuffix(".0")
        Text("${item.requestedProductName.ifBlank { item.queryText }} × $quantity · ${item.status}")
    }
    if (actions.canPayCommitmentFee) {
        Spacer(Modifier.height(Space.lg))
        // The view model fetches a checkout and then calls back, and the checkout URL opens
        // through the platform URI handler.
        PrimaryAction(
            "Pay commitment fee",
            onClick = { vm.commitmentCheckout { checkout -> uriHandler.openUri(checkout.checkoutUrl) } },
            modifier = Modifier.fillMaxWidth(),
            style = ActionStyle.Primary,
            enabled = !vm.busy,
        )
    }
    // The journey section and its tracking start exist only while the order calls for automatic
    // location tracking.
    if (shouldAutomaticallyTrackLocation(order)) FulfillmentJourney(vm, order)
    order.manifest?.let { manifest ->
        Spacer(Modifier.height(Space.lg))
        SectionTitle("Final items")
        for (line in manifest.items) {
            val quantity = line.quantity.toString().removeSuffix(".0")
            // A line without a total shows as zero cents.
            Text("${line.productName} × $quantity · ${formatCents(line.lineTotalCents ?: 0)} · ${line.fulfillmentResult}")
        }
        Text("Total ${formatCents(manifest.totalCents)} ${manifest.currency} (tax ${formatCents(manifest.taxCents)})")
    }
    if (actions.canConfirmManifest) {
        Spacer(Modifier.height(Space.md))
        PrimaryAction("Confirm final items", onClick = vm::confirmManifest, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy)
    }
    if (actions.canRejectManifest) {
        // Keyed on order.id, so an open rejection draft and its text reset when another order is
        // shown.
        var rejecting by remember(order.id) { mutableStateOf(false) }
        var reason by remember(order.id) { mutableStateOf("") }
        Spacer(Modifier.height(Space.md))
        if (!rejecting) {
            OutlinedButton(onClick = { rejecting = true }, modifier = Modifier.fillMaxWidth()) { ReportManifestIssueLabel() }
        } else {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("What needs correction?") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(Space.sm))
            // The editor closes only when the view model calls back, so it stays open with its
            // text if the call never does.
            PrimaryAction(
                "Send issue",
                onClick = { vm.rejectManifest(reason) { rejecting = false } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
            )
        }
    }
    if (actions.canRequestHandoff) {
        Spacer(Modifier.height(Space.md))
        PrimaryAction("Show handoff code", onClick = vm::rotateHandoffCode, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy)
    }
    // A handoff code held for another order is not shown here.
    vm.handoffCode?.takeIf { it.orderId == order.id }?.let { code ->
        Spacer(Modifier.height(Space.md))
        Text(code.code, style = MaterialTheme.typography.displayMedium)
        Text("Expires ${code.expiresAt}", color = TreasureColors.inkSoft)
    }
    if (actions.canCancel) {
        Spacer(Modifier.height(Space.lg))
        OutlinedButton(onClick = vm::cancel, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Cancel order") }
    }
}

/** The trip to the store: location shared by JourneyTrackingService, and arrival. */
@Composable
private fun FulfillmentJourney(vm: FulfillmentShopperViewModel, order: FulfillmentOrderRecord) {
    val context = LocalContext.current
    // Starts false and is set from the real permission and opt-out state once the effect below has
    // run.
    var sharing by remember(order.id) { mutableStateOf(false) }
    // Runs once per order id: starts automatic tracking, then reads whether sharing is actually
    // on.
    LaunchedEffect(order.id) {
        JourneyTrackingService.startAutomatic(context, order)
        sharing = journeySharing(context, order)
    }
    // Whatever the user grants, tracking is resumed and sharing is recomputed from the grants now
    // held.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        JourneyTrackingService.resumeAutomatic(context, order)
        sharing = journeySharing(context, order)
    }
    Spacer(Modifier.height(Space.lg))
    SectionTitle("Pickup")
    order.journey?.let { journey ->
        Text("Journey: ${journey.state.replace('_', ' ')}", color = TreasureColors.inkSoft)
    }
    Spacer(Modifier.height(Space.sm))
    PrimaryAction("I'm here", onClick = vm::markArrived, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy)
    Spacer(Modifier.height(Space.sm))
    // Stopping sets sharing to false right away instead of checking the service again.
    if (sharing) {
        OutlinedButton(
            onClick = {
                JourneyTrackingService.stop(context, order)
                sharing = false
            },
            modifier = Modifier.fillMaxWidth(),
        ) { StopSharingLocationLabel() }
    } else {
        OutlinedButton(
            onClick = {
                permissions.launch(
                    buildList {
                        // Both fine and coarse location are requested, since the system may grant
                        // only coarse.
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        // Notification permission exists only from Android 13, which matches the
                        // check in hasVisibleJourneyPermissions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                    }.toTypedArray(),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { ResumeLocationTrackingLabel() }
    }
}

/** Sharing runs unless permissions are missing or the shopper stopped it for this order. */
private fun journeySharing(context: Context, order: FulfillmentOrderRecord): Boolean =
    hasVisibleJourneyPermissions(context) && !JourneyTrackingService.automaticTrackingDisabled(context, order.id)
