package com.torvarix.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torvarix.app.fulfillment.RunnerHeartbeatService
import com.torvarix.app.ui.design.Eyebrow
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType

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
    // Defaults to 2. The row below only offers 1 or 2.
    var capacity by remember { mutableStateOf(2) }
    // Holds the chosen Store and capacity while the disclosure dialog and the permission prompt
    // are open. The permission result arrives later in a callback, so the choice has to survive
    // until then.
    var pendingCheckIn by remember { mutableStateOf<Pair<Long, Int>?>(null) }
    var showCheckInDisclosure by remember { mutableStateOf(false) }
    var notificationDenied by remember { mutableStateOf(false) }
    val notificationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                pendingCheckIn?.let { (storeId, orderCapacity) ->
                    startRunnerCheckIn(vm, context, storeId, orderCapacity)
                }
            } else {
                // Only shown as a notice. Check-in is not attempted without the permission.
                notificationDenied = true
            }
            // Cleared whether or not the permission was granted, so a later grant cannot replay an
            // old Store or capacity.
            pendingCheckIn = null
        }

    // Keyed on signedIn, so the refresh runs again when the user signs in while this screen is
    // open.
    LaunchedEffect(signedIn) { if (signedIn) vm.refresh() }
    RunnerPolling(vm)
    val now = rememberCurrentInstant()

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
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU). Check-in then continues from the permission callback
                            // instead of here.
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Below API 33 there is no notification permission to request, so
                            // check-in starts as soon as the disclosure is accepted.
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
            return@RunnerPage
        }
        if (notificationDenied) {
            RunnerNotice("Notification permission is required for visible Runner check-in. Enable it in Android settings, then try again.")
            Spacer(Modifier.height(8.dp))
        }
        if (vm.loading && vm.profile == null) CircularProgressIndicator()
        // With no profile, the screen ends with the error text, or a no-access notice when there
        // is no error.
        val profile = vm.profile ?: return@RunnerPage RunnerNotice(
            vm.error ?: "This account does not currently have Runner access.",
        )

        Text("Profile: ${profile.status.replace('_', ' ')}", style = MaterialTheme.typography.titleMedium)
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
            // A null presence, or one in any of these terminal statuses, counts as off shift. Any
            // other status counts as active.
            val activePresence = presence != null && presence.status !in setOf(
                "checked_out",
                "off_shift",
                "expired",
            )
            // Expiry is only checked for an active presence, so a checked-out shift never shows
            // the stale-heartbeat notice.
            val presenceExpired = activePresence && isRunnerPresenceExpired(presence, now)
            if (activePresence && !presenceExpired) {
                RunnerNotice("${presence?.status?.replace('_', ' ')} · capacity ${presence?.capacity} · heartbeat ${presence?.heartbeatExpiresAt}")
                Spacer(Modifier.height(8.dp))
                // The heartbeat service is stopped from the callback given to checkOut, not
                // directly on click.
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
                        // Check-in only records the choice and opens the disclosure. The actual
                        // call happens after the user continues.
                        selectedStore?.let { storeId ->
                            pendingCheckIn = storeId to capacity
                            showCheckInDisclosure = true
                        }
                    },
                    Modifier.fillMaxWidth(),
                    icon = TreasureIconType.Check,
                    enabled = selectedStore != null && !vm.busy,
                )
                // An expired shift can be checked in again or checked out. Checking out also stops
                // the local heartbeat service through the checkOut callback.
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
        // For example, 5 batches with 2 past their time leaves 3 cards and the notice "2
        // assignment offers have expired".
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
            // Opens the batch by its id.
            RunnerBatchCard(it) { onOpenBatch(it.id) }
            Spacer(Modifier.height(8.dp))
        }
        RunnerFeedback(vm.error, vm.message)
    }
}

private fun startRunnerCheckIn(
    vm: RunnerFulfillmentViewModel,
    context: Context,
    storeId: Long,
    capacity: Int,
) {
    // The heartbeat service starts with the Store, version and capacity from the presence returned
    // by checkIn, not the values that were requested.
    vm.checkIn(storeId, capacity) { updated ->
        RunnerHeartbeatService.start(
            context,
            updated.storeId,
            updated.version,
            updated.capacity,
        )
    }
}
