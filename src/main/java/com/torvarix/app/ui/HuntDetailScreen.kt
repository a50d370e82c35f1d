/*
 * Shows one Hunt and lets the signed-in user act on it according to their role. HuntDetailScreen
 * reloads the Hunt through vm.openHunt each time the screen resumes, then picks a loading, error
 * or content view from the view model's state. HuntDetailContent draws the summary card and any
 * messages. It then sends the Hunt's owner to ShopperReviewSection and other users of an open Hunt
 * to HunterSubmissionSection. All data and actions go through the shared ShopperViewModel, and its
 * huntActionBusy flag disables most buttons while an action runs; navigation is left to the
 * callbacks passed in.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.torvarix.app.data.HuntRecord
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureError
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureLoading
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.util.formatCents

@Composable
fun HuntDetailScreen(
    vm: ShopperViewModel,
    huntId: Long,
    onBack: () -> Unit,
    onReportForHunt: (Long) -> Unit,
    onSelfFound: (Long) -> Unit,
    onRequireSignIn: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on huntId and lifecycleOwner, so a new id restarts the effect. repeatOnLifecycle runs
    // openHunt again every time the screen returns to RESUMED, for example after coming back from
    // reporting a sighting, and cancels the block when the screen drops below that state.
    LaunchedEffect(huntId, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.openHunt(huntId)
        }
    }
    // Read from the view model rather than held locally, so the page recomposes whenever openHunt
    // replaces the selected Hunt.
    val hunt = vm.selectedHunt
    // The title is queryText, or title when queryText is blank, or "Hunt" when nothing is loaded.
    // The metric capitalises only the first letter of the status, so "open" becomes "Open", and it
    // stays null until a Hunt exists.
    TreasurePage(
        title = hunt?.queryText?.ifBlank { hunt.title } ?: "Hunt",
        metric = hunt?.status?.replaceFirstChar { it.uppercase() },
        onBack = onBack,
    ) {
        when {
            // Shows the spinner only while no Hunt is shown yet. Reloads of an already shown Hunt
            // keep the content on screen instead of flashing back to loading.
            vm.huntDetailLoading && hunt == null -> TreasureLoading("Loading Hunt…")
            // Reached when nothing is loading and no Hunt is present. It shows the view model's
            // error if there is one, otherwise a generic message, and retry simply calls openHunt
            // again.
            hunt == null -> TreasureError(
                message = vm.huntDetailError ?: "This Hunt could not be loaded. It may have been closed.",
                onRetry = { vm.openHunt(huntId) },
                title = "Hunt unavailable",
            )
            else -> HuntDetailContent(
                vm = vm,
                hunt = hunt,
                onReportForHunt = onReportForHunt,
                onSelfFound = onSelfFound,
                onRequireSignIn = onRequireSignIn,
            )
        }
    }
}

@Composable
private fun HuntDetailContent(
    vm: ShopperViewModel,
    hunt: HuntRecord,
    onReportForHunt: (Long) -> Unit,
    onSelfFound: (Long) -> Unit,
    onRequireSignIn: () -> Unit,
) {
    // A blank detail is replaced by a hint that depends on whether the viewer owns the Hunt.
    Text(
        text = hunt.detail.ifBlank {
            if (hunt.isOwner) {
                "Hunters can submit a store sighting for you to review."
            } else {
                "Find this item, report its shelf location, then attach your sighting."
            }
        },
        color = TreasureColors.inkSoft,
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(18.dp))
    Surface(
        color = TreasureColors.darkSurface,
        contentColor = TreasureColors.paper,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(hunt.status.uppercase(), style = MaterialTheme.typography.labelSmall)
                Text(
                    text = if (hunt.isOwner) "Your request" else "Hunter task",
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // Shows the larger of rewardPoints and points; for example, rewardPoints 0 and points
            // 25 give "+25 PTS".
            Text(
                text = "+${hunt.rewardPoints.coerceAtLeast(hunt.points)} PTS",
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    // The action message and the error below are independent, so both can show at once, even with
    // a Hunt already loaded.
    vm.huntActionMessage?.let {
        Spacer(Modifier.height(12.dp))
        Text(it, style = MaterialTheme.typography.bodyMedium)
    }
    vm.huntDetailError?.let {
        Spacer(Modifier.height(12.dp))
        Text(it, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(22.dp))
    // Signed-out users get only the sign-in button. The early return stops the role-specific
    // sections below from being composed.
    if (!vm.signedIn) {
        PrimaryAction("Sign in to continue", onRequireSignIn, Modifier.fillMaxWidth(), TreasureIconType.Person)
        return
    }
    // Ownership is checked first, so owners keep the review section even after the Hunt is no
    // longer open. Non-owners of a Hunt that is not open only see its status.
    if (hunt.isOwner) {
        ShopperReviewSection(vm = vm, hunt = hunt, onSelfFound = onSelfFound)
    } else if (hunt.status != "open") {
        Text("This Hunt is ${hunt.status}.", style = MaterialTheme.typography.titleMedium)
    } else {
        HunterSubmissionSection(vm, hunt, onReportForHunt)
    }
}

@Composable
private fun ShopperReviewSection(
    vm: ShopperViewModel,
    hunt: HuntRecord,
    onSelfFound: (Long) -> Unit,
) {
    // rememberSaveable keeps the flag across configuration changes, and keying it on hunt.id
    // resets it when a different Hunt is shown.
    var confirmSelfFound by rememberSaveable(hunt.id) { mutableStateOf(false) }
    // The dialog only appears while the Hunt is open, so it disappears once the Hunt closes, even
    // if the flag is still true.
    if (confirmSelfFound && hunt.status == "open") {
        // The standard confirm slot is left empty, because both confirming actions live in the
        // dialog body below.
        AlertDialog(
            onDismissRequest = { confirmSelfFound = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { confirmSelfFound = false }) { Text("Cancel") } },
            title = { Text("Scan your own item?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Confirm only if you found this item yourself. Scanning its barcode saves a sighting other shoppers can reuse, then closes the Hunt. Closing without one just ends the request.")
                    PrimaryAction(
                        "Scan it and close",
                        {
                            // Clears the flag before navigating, so the dialog does not come back
                            // when the user returns to this screen.
                            confirmSelfFound = false
                            onSelfFound(hunt.id)
                        },
                        Modifier.fillMaxWidth(),
                        TreasureIconType.Camera,
                    )
                    // Calls completeSelectedHunt, which acts on the view model's selected Hunt and
                    // takes no id from this composable.
                    OutlinedButton(
                        onClick = {
                            confirmSelfFound = false
                            vm.completeSelectedHunt()
                        },
                        enabled = !vm.huntActionBusy,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Close without scanning") }
                }
            },
        )
    }

    SectionTitle(
        title = "Hunter submissions",
        action = "Refresh",
        onAction = { vm.openHunt(hunt.id) },
    )
    Spacer(Modifier.height(10.dp))
    // When there are no submissions, the wording depends on whether hunters can still attach a
    // sighting.
    if (vm.huntSubmissions.isEmpty()) {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = TreasureColors.creamDeep,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                text = if (hunt.status == "open") {
                    "Waiting for a hunter to attach a sighting."
                } else {
                    "No submissions to review."
                },
                modifier = Modifier.padding(18.dp),
                color = TreasureColors.inkSoft,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            vm.huntSubmissions.forEach { submission ->
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = TreasureColors.paper,
                    border = BorderStroke(1.dp, TreasureColors.line),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                submission.productName,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                submission.status.uppercase(),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // The price line appears only when priceCents is non-null. trim drops the
                        // trailing space when currency is empty.
                        submission.priceCents?.let { price ->
                            Text("${formatCents(price)} ${submission.currency}".trim())
                        }
                        // A null or blank mapNodeId both fall back to the search-match wording.
                        Text(
                            submission.mapNodeId?.takeIf { it.isNotBlank() }?.let {
                                "Mapped at $it"
                            } ?: "Search match only · no indoor route point",
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Accept and reject are offered only for pending submissions on a Hunt
                        // that is still open. All of them are disabled while any Hunt action is
                        // busy.
                        if (submission.status == "pending" && hunt.status == "open") {
                            Spacer(Modifier.height(8.dp))
                            PrimaryAction(
                                label = if (vm.huntActionBusy) "Updating…" else "Accept sighting",
                                onClick = { vm.acceptHuntSubmission(submission) },
                                modifier = Modifier.fillMaxWidth(),
                                icon = TreasureIconType.Check,
                                enabled = !vm.huntActionBusy,
                            )
                            // Rejection always sends the fixed reason "other".
                            OutlinedButton(
                                onClick = { vm.rejectHuntSubmission(submission, "other") },
                                enabled = !vm.huntActionBusy,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Reject") }
                        }
                    }
                }
            }
        }
    }

    // Only an open Hunt can be self-completed. This button only raises the confirmation dialog and
    // does not act on its own.
    if (hunt.status == "open") {
        Spacer(Modifier.height(18.dp))
        OutlinedButton(
            onClick = { confirmSelfFound = true },
            enabled = !vm.huntActionBusy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("I found it") }
    }
}

@Composable
private fun HunterSubmissionSection(
    vm: ShopperViewModel,
    hunt: HuntRecord,
    onReportForHunt: (Long) -> Unit,
) {
    // "Updating…" wins while this Hunt's claim is in flight. The button is disabled while any
    // claim is pending, since claimingHuntId is non-null, or while another action is busy.
    PrimaryAction(
        label = when {
            vm.claimingHuntId == hunt.id -> "Updating…"
            hunt.claimedByMe -> "Leave Hunt"
            else -> "Join this Hunt"
        },
        onClick = { vm.toggleClaim(hunt) },
        modifier = Modifier.fillMaxWidth(),
        icon = if (hunt.claimedByMe) TreasureIconType.Check else TreasureIconType.Arrow,
        enabled = !vm.huntActionBusy && vm.claimingHuntId == null,
    )
    Spacer(Modifier.height(22.dp))
    SectionTitle(
        title = "Your matching Store sightings",
        action = "Refresh",
        onAction = { vm.openHunt(hunt.id) },
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Choose one of your reusable sightings, or report a new mapped shelf location.",
        color = TreasureColors.inkSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(12.dp))
    // The list is filled by the view model from this user's sightings; an empty list shows a note
    // instead of buttons.
    if (vm.huntSightings.isEmpty()) {
        Text(
            text = "You have no available sightings at this Store.",
            color = TreasureColors.inkSoft,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            vm.huntSightings.forEach { sighting ->
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = TreasureColors.paper,
                    border = BorderStroke(1.dp, TreasureColors.line),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.padding(15.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A null or blank name falls back to the numeric id, for example "Sighting
                        // #42".
                        Text(
                            text = sighting.name?.takeIf { it.isNotBlank() }
                                ?: "Sighting #${sighting.id}",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // A null or blank node id both give the search-match label; only a
                        // non-blank id is shown as a mapped location.
                        Text(
                            text = when (val nodeId = sighting.mapNodeId) {
                                null -> "Same Store · search match only"
                                else -> nodeId.takeIf { it.isNotBlank() }
                                    ?.let { "Same Store · mapped at $it" }
                                    ?: "Same Store · search match only"
                            },
                            color = TreasureColors.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(6.dp))
                        // submittedByMe belongs to the Hunt, not to the sighting. Once any
                        // sighting has been submitted, every row shows "Already submitted" and is
                        // disabled.
                        val submitted = hunt.submittedByMe
                        OutlinedButton(
                            onClick = { vm.submitSightingToHunt(sighting) },
                            enabled = !vm.huntActionBusy && !submitted,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (submitted) "Already submitted" else "Submit this sighting") }
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    // Also disabled after this user has submitted to the Hunt, so a second sighting cannot be
    // started from here.
    PrimaryAction(
        label = "Report a new sighting",
        onClick = { onReportForHunt(hunt.id) },
        modifier = Modifier.fillMaxWidth(),
        icon = TreasureIconType.Camera,
        enabled = !vm.huntActionBusy && !hunt.submittedByMe,
    )
}
