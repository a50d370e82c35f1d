/*
 * Renders the Hunts tab: a sign-in gate for signed-out users, a button that requests location and
 * notification permissions, the open Hunt list from ShopperViewModel, and a shortcut to Sightings.
 * HuntsScreen reloads the feed through vm.loadHunts while the screen is resumed, then reads
 * vm.hunts. It shows the first entry as a large FeaturedHunt and every later one as a
 * CompactHuntCard. Both card kinds hand their claim button to HuntClaimAction, which picks the
 * label, icon and enabled state from the hunt's ownership and claim flags. A remembered
 * permissionError holds the last permission outcome and also decides whether the button asks for
 * permissions again or opens app settings.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.ui.design.AccountGate
import com.torvarix.app.ui.design.ActionStyle
import com.torvarix.app.ui.design.Hairline
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/**
 * This is the wait after each loadHunts call returns, so refreshes come at least 30 seconds apart.
 */
private const val HUNT_FEED_POLL_MS = 30_000L

@Composable
fun HuntsScreen(
    vm: ShopperViewModel,
    onOpenSightings: () -> Unit,
    onOpenHunt: (Long) -> Unit,
    onRequireSignIn: () -> Unit,
) {
    val context = LocalContext.current
    // Null before any request and after a full grant. Because it is held with remember, the
    // message is lost when the screen leaves composition.
    var permissionError by remember { mutableStateOf<String?>(null) }
    // The callback ignores the result map and re-checks each permission with ContextCompat, so a
    // permission granted earlier also counts. Notifications are checked first, so on Android 13+
    // with both permissions denied only the notification message shows. Coarse location is
    // requested but never checked; only fine location passes the second test.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionError = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ->
                "Notification permission is required for Hunt alerts."
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                "Precise location is required so alerts only appear while you're inside a Store."
            else -> null
        }
        // Only a passing check turns the flag on. A failure leaves vm.huntNotifications at its
        // previous value.
        if (permissionError == null) vm.huntNotifications = true
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the effect restarts only if the owner changes. repeatOnLifecycle
    // cancels the loop when the screen pauses and starts it again on each resume, so the feed
    // reloads at once when the user returns.
    LaunchedEffect(lifecycleOwner) {
        // Refresh the Hunt feed periodically while the screen is resumed.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                vm.loadHunts()
                delay(HUNT_FEED_POLL_MS)
            }
        }
    }
    val hunts = vm.hunts
    // For example, three Hunts give the metric "3 open"; an empty list shows no metric.
    TreasurePage("Hunts", metric = if (hunts.isNotEmpty()) "${hunts.size} open" else null) {
        // The gate sits above the rest of the page for signed-out users; the Hunt list still
        // renders below it.
        if (!vm.signedIn) {
            Surface(shape = RoundedCornerShape(8.dp), color = TreasureColors.darkSurface, contentColor = TreasureColors.paper) {
                AccountGate("Sign in to claim Hunts and submit Sightings.", vm.authButtonLabel, onRequireSignIn, Modifier.padding(20.dp))
            }
            Spacer(Modifier.height(14.dp))
        }
        PrimaryAction(
            if (vm.huntNotifications) "Notifications are on - alerts appear only when you're inside a Store"
            else "Turn on Hunt notifications",
            onClick = {
                if (permissionError != null) {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                } else {
                    permissions.launch(
                        buildList {
                            add(Manifest.permission.ACCESS_FINE_LOCATION)
                            add(Manifest.permission.ACCESS_COARSE_LOCATION)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                add(Manifest.permission.POST_NOTIFICATIONS)
                        }.toTypedArray(),
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            icon = TreasureIconType.Pin,
            style = if (vm.huntNotifications) ActionStyle.OnDark else ActionStyle.Ink,
        )
        // The shortcut appears only once an activation time is recorded and at least one Hunt is
        // listed. It opens the first entry, the same Hunt featured below.
        if (vm.huntNotificationActivatedAtMs != null && hunts.isNotEmpty()) {
            OutlinedButton(
                onClick = { onOpenHunt(hunts.first().id) },
                modifier = Modifier.fillMaxWidth().padding(top = 9.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("OPEN MOST RECENT HUNT")
            }
        }
        // The error notice stays under the button until a later check passes and clears
        // permissionError.
        permissionError?.let { TreasureNotice(it, error = true, modifier = Modifier.padding(top = 10.dp)) }
        if (hunts.isEmpty()) {
            Hairline(Modifier.padding(top = 22.dp))
            TreasureEmpty(
                icon = TreasureIconType.Hunt,
                title = "No open Hunts",
                body = "VisionHunt will create routes from star lists, historical trips, ordinary purchases, and reports of missing or moved items.",
                modifier = Modifier.padding(top = 30.dp),
            )
        } else {
            SectionTitle("CLAIM YOUR NEXT MISSION", modifier = Modifier.padding(top = 24.dp))
            // The first Hunt gets the featured card, and drop(1) keeps it from being drawn twice.
            // Each card's lambdas capture that card's own Hunt id.
            FeaturedHunt(hunts.first(), vm.signedIn, vm.busy, { vm.toggleHuntClaim(hunts.first().id) }, { onOpenHunt(hunts.first().id) }, onRequireSignIn)
            hunts.drop(1).forEach { hunt ->
                CompactHuntCard(hunt, vm.signedIn, vm.busy, { vm.toggleHuntClaim(hunt.id) }, { onOpenHunt(hunt.id) }, onRequireSignIn)
            }
        }
        Spacer(Modifier.height(16.dp))
        PrimaryAction("Submit a Sighting for credit", onOpenSightings, Modifier.fillMaxWidth(), TreasureIconType.Pin, ActionStyle.Reward)
    }
}

/**
 * A large dark card for the first Hunt. Tapping anywhere on it opens the Hunt, and its claim
 * button uses the Reward style.
 */
@Composable
internal fun FeaturedHunt(
    hunt: HuntRecord,
    signedIn: Boolean,
    busy: Boolean,
    onToggleClaim: () -> Unit,
    onOpen: () -> Unit,
    onRequireSignIn: () -> Unit,
) {
    Surface(
        modifier = Modifier.clickable(onClick = onOpen),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.darkSurface,
        contentColor = TreasureColors.paper,
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.12f)) { TreasureIcon(TreasureIconType.Hunt, Modifier.size(42.dp).padding(9.dp)) }
                Spacer(Modifier.weight(1f))
                // The shown reward is the larger of rewardPoints and points. For example,
                // rewardPoints 0 and points 50 show "+50 PTS".
                Text("+${hunt.rewardPoints.coerceAtLeast(hunt.points)} PTS", color = TreasureColors.goldGlow, style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(22.dp))
            // Falls back to the title when queryText is blank or whitespace.
            Text(hunt.queryText.ifBlank { hunt.title }, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            // The store name falls back to "Selected Store". The detail is appended after a middle
            // dot only when it is not blank, e.g. "Selected Store · Aisle 4".
            Text(
                hunt.storeName.ifBlank { "Selected Store" } + if (hunt.detail.isNotBlank()) " · ${hunt.detail}" else "",
                color = TreasureColors.darkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(20.dp))
            HuntClaimAction(hunt, signedIn, busy, onToggleClaim, onRequireSignIn, ActionStyle.Reward)
        }
    }
}

/**
 * A light bordered row for each Hunt after the first. It uses the same title, store and points
 * rules as FeaturedHunt but shows no detail text.
 */
@Composable
internal fun CompactHuntCard(
    hunt: HuntRecord,
    signedIn: Boolean,
    busy: Boolean,
    onToggleClaim: () -> Unit,
    onOpen: () -> Unit,
    onRequireSignIn: () -> Unit,
) {
    // The whole card opens the Hunt, while the claim button inside handles its own clicks.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line),
    ) {
        Column(Modifier.padding(15.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(42.dp).background(TreasureColors.creamDeep, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                    TreasureIcon(TreasureIconType.Hunt, Modifier.size(20.dp))
                }
                Spacer(Modifier.size(13.dp))
                Column(Modifier.weight(1f)) {
                    Text(hunt.queryText.ifBlank { hunt.title }, style = MaterialTheme.typography.titleSmall)
                    Text(hunt.storeName.ifBlank { "Selected Store" }, color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
                // The same larger-of-two points rule as the featured card, without the PTS suffix.
                Text("+${hunt.rewardPoints.coerceAtLeast(hunt.points)}", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(10.dp))
            HuntClaimAction(hunt, signedIn, busy, onToggleClaim, onRequireSignIn, ActionStyle.Ink)
        }
    }
}

/**
 * The button is disabled for the Hunt's owner, once a Sighting is submitted, and while the view
 * model is busy. The icon turns to a check once the Hunt is claimed or a Sighting is submitted.
 */
@Composable
private fun HuntClaimAction(
    hunt: HuntRecord,
    signedIn: Boolean,
    busy: Boolean,
    onToggleClaim: () -> Unit,
    onRequireSignIn: () -> Unit,
    style: ActionStyle,
) {
    // The when branches are checked top-down and the first match wins. Owner and submitted labels
    // outrank busy, so they stay in place during an update. Busy outranks claimed and signed-out,
    // so a claimed Hunt shows "Updating..." while busy.
    PrimaryAction(
        label = when {
            hunt.isOwner -> "Your Hunt"
            hunt.submittedByMe -> "Sighting submitted"
            busy -> "Updating..."
            hunt.claimedByMe -> "Leave Hunt"
            !signedIn -> "Sign in to join"
            else -> "Join this Hunt"
        },
        // Signed-out users are sent to sign in instead of toggling the claim.
        onClick = if (signedIn) onToggleClaim else onRequireSignIn,
        modifier = Modifier.fillMaxWidth(),
        icon = if (hunt.claimedByMe || hunt.submittedByMe) TreasureIconType.Check else TreasureIconType.Arrow,
        style = style,
        enabled = !hunt.isOwner && !hunt.submittedByMe && !busy,
    )
}
