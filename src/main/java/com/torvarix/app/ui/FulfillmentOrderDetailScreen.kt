package com.torvarix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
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
import androidx.core.content.ContextCompat
import com.torvarix.app.data.FulfillmentOrderRecord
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
    DisposableEffect(vm, orderId) {
        vm.observeOrder(orderId)
        onDispose { vm.stopObservingOrder(orderId) }
    }
    LifecyclePolling(orderId, remember(vm) { vm::beginPolling }, remember(vm) { vm::endPolling })
    val order = vm.activeOrder?.takeIf { it.id == orderId }
    TreasurePage(title = order?.orderReference?.ifBlank { null } ?: "Runner order", kind = PageKind.Detail, onBack = onBack) {
        vm.error?.let { TreasureNotice(it, error = true) }
        vm.message?.let { TreasureNotice(it) }
        if (order == null) {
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
    Text("${order.storeName} · ${order.status.replace('_', ' ')}", color = TreasureColors.inkSoft)
    order.feeQuote?.let { fee ->
        Text("Commitment fee ${formatCents(fee.feeCents)} ${fee.currency}")
        if (fee.refundTerms.isNotBlank()) Text(fee.refundTerms, color = TreasureColors.inkSoft)
    }
    Spacer(Modifier.height(Space.lg))
    SectionTitle("Items")
    for (item in order.items) {
        val quantity = item.targetQuantity.toString().removeSuffix(".0")
        Text("${item.requestedProductName.ifBlank { item.queryText }} × $quantity · ${item.status}")
    }
    if (actions.canPayCommitmentFee) {
        Spacer(Modifier.height(Space.lg))
        PrimaryAction(
            "Pay commitment fee",
            onClick = { vm.commitmentCheckout { checkout -> uriHandler.openUri(checkout.checkoutUrl) } },
            modifier = Modifier.fillMaxWidth(),
            style = ActionStyle.Primary,
            enabled = !vm.busy,
        )
    }
    if (shouldAutomaticallyTrackLocation(order)) FulfillmentJourney(vm, order)
    order.manifest?.let { manifest ->
        Spacer(Modifier.height(Space.lg))
        SectionTitle("Final items")
        for (line in manifest.items) {
            val quantity = line.quantity.toString().removeSuffix(".0")
            Text("${line.productName} × $quantity · ${formatCents(line.lineTotalCents ?: 0)} · ${line.fulfillmentResult}")
        }
        Text("Total ${formatCents(manifest.totalCents)} ${manifest.currency} (tax ${formatCents(manifest.taxCents)})")
    }
    if (actions.canConfirmManifest) {
        Spacer(Modifier.height(Space.md))
        PrimaryAction("Confirm final items", onClick = vm::confirmManifest, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy)
    }
    if (actions.canRejectManifest) {
        var rejecting by remember(order.id) { mutableStateOf(false) }
        var reason by remember(order.id) { mutableStateOf("") }
        Spacer(Modifier.height(Space.md))
        if (!rejecting) {
            OutlinedButton(onClick = { rejecting = true }, modifier = Modifier.fillMaxWidth()) { FulfillmentShopperScreens1() }
        } else {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                label = { Text("What needs correction?") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(Space.sm))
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
    var sharing by remember(order.id) { mutableStateOf(false) }
    LaunchedEffect(order.id) { sharing = startJourneyTracking(context, order) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        journeyPreferences(context).edit().remove(DISABLED_ORDER_PREFIX + order.id).apply()
        sharing = startJourneyTracking(context, order)
    }
    Spacer(Modifier.height(Space.lg))
    SectionTitle("Pickup")
    order.journey?.let { journey ->
        Text("Journey: ${journey.state.replace('_', ' ')}", color = TreasureColors.inkSoft)
    }
    Spacer(Modifier.height(Space.sm))
    PrimaryAction("I'm here", onClick = vm::markArrived, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy)
    Spacer(Modifier.height(Space.sm))
    if (sharing) {
        OutlinedButton(
            onClick = {
                context.startService(journeyIntent(context, "STOP", order))
                sharing = false
            },
            modifier = Modifier.fillMaxWidth(),
        ) { FulfillmentShopperScreens5() }
    } else {
        OutlinedButton(
            onClick = {
                permissions.launch(
                    buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                    }.toTypedArray(),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { FulfillmentShopperScreens2() }
    }
}

// JourneyTrackingService is reached by its class name for now: it joins the build with MainActivity,
// which its notification opens. These do what its companion's startAutomatic, stop and
// resumeAutomatic do (same intent, extras and preferences); once it compiles they are those calls.
private const val DISABLED_ORDER_PREFIX = "disabled_order_"

private fun journeyPreferences(context: Context) =
    context.getSharedPreferences("fulfillment_location_tracking", Context.MODE_PRIVATE)

private fun journeyIntent(context: Context, action: String, order: FulfillmentOrderRecord): Intent = Intent()
    .setClassName(context, "com.torvarix.app.fulfillment.JourneyTrackingService")
    .setAction("fulfillment.journey.$action")
    .putExtra("order_id", order.id)
    .putExtra("order_version", order.version)
    .apply { order.journey?.let { putExtra("journey_version", it.version) } }

/** Starts sharing unless permissions are missing or the shopper stopped it for this order. */
private fun startJourneyTracking(context: Context, order: FulfillmentOrderRecord): Boolean {
    if (!hasVisibleJourneyPermissions(context)) return false
    if (journeyPreferences(context).getBoolean(DISABLED_ORDER_PREFIX + order.id, false)) return false
    ContextCompat.startForegroundService(context, journeyIntent(context, "START", order))
    return true
}
