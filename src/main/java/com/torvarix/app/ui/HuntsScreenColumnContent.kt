/*
 * Builds the Hunts screen as one scrolling list. Items go top to bottom: the alert preference
 * card, up to three error rows, the hunt body, then the sightings row. The hunt body is a loading
 * indicator, an empty notice, or a featured card followed by compact cards. The view model
 * supplies the sign-in, loading, error and claim state that each item reads. Click handlers are
 * small function objects that are remembered per hunt, so they are only rebuilt when their inputs
 * change.
 */
package com.torvarix.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureLoading

/**
 * Holds the screen inputs so that Content can build the list without passing each one down through
 * the lambda. permissionError is shared state, read here and also handed to the alert card.
 */
private class HuntsScreenColumnContent(
    private val vm: ShopperViewModel,
    private val onRequireSignIn: () -> Unit,
    private val context: Context,
    private val alertPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val hunts: List<HuntRecord>,
    private val onOpenHunt: (Long) -> Unit,
    private val onOpenSightings: () -> Unit,
    private val permissionError: MutableState<String?>,
) {
    /**
     * Read as a ColumnScope extension, so it can only be called inside a Column. The LazyColumn
     * fills the whole of that space.
     */
    @Composable
    fun ColumnScope.Content() {
        // Items are added in declaration order, which sets their order on screen. String keys and
        // the Long hunt ids cannot collide, so every key in the list stays unique.
        val listContent: LazyListScope.() -> Unit = {
            item(key = "hunt-alert-preference") {
                HuntsNotificationCardItem(
                    vm = vm,
                    context = context,
                    onRequireSignIn = onRequireSignIn,
                    alertPermissions = alertPermissions,
                    permissionError = permissionError,
                )
            }
            permissionError.value?.let { permissionMessage ->
                item(key = "hunt-alert-permission-error") {
                    // Shown only while permissionError holds text. It clears as soon as that state
                    // goes back to null.
                    HuntsErrorMessageItemA(message = permissionMessage)
                }
            }

            vm.huntNotificationsError?.let { syncError ->
                item(key = "hunt-alert-sync-error") {
                    // Uses a different error style from the permission and hunt-list errors.
                    HuntsErrorMessageItemB(message = syncError)
                }
            }

            vm.huntsError?.let { error ->
                item(key = "error") { HuntsErrorMessageItemA(message = error) }
            }

            when {
                // The loading row appears only when there are no hunts to show. If a reload runs
                // while hunts are already present, the existing cards stay in place instead of the
                // spinner.
                vm.huntsLoading && hunts.isEmpty() -> item(key = "loading") {
                    LoadingItem()
                }
                // Reached only when loading has finished and the list is empty, and only if
                // huntsLoading is false.
                hunts.isEmpty() -> item(key = "empty") { EmptyItem() }
                else -> {
                    // The first hunt is shown as a full card, the rest as compact cards.
                    val featured = hunts.first()
                    // The featured card is keyed by hunt id. drop(1) keeps that id out of the
                    // compact items, so no key is repeated.
                    item(key = featured.id) {
                        HuntCardItem(
                            hunt = featured,
                            vm = vm,
                            onOpenHunt = onOpenHunt,
                            onRequireSignIn = onRequireSignIn,
                        )
                    }
                    // With three hunts, hunts[0] is featured and the title is followed by compact
                    // cards for hunts[1] and hunts[2]. With a single hunt, neither the title nor
                    // any compact card is added.
                    if (hunts.size > 1) {
                        item(key = "more-title") { MoreTitleItem() }
                        items(
                            items = hunts.drop(1),
                            key = HuntRecord::id,
                        ) { item ->
                            val signedIn = vm.signedIn
                            // Only the card whose id equals claimingHuntId shows as busy. Every
                            // other card stays clickable while that claim is in flight.
                            val claimingThisHunt = vm.claimingHuntId == item.id
                            // remember returns the same action object for as long as vm and item
                            // compare equal. A new object is created only when one of them
                            // changes.
                            val claimHunt = remember(vm, item) {
                                HuntCardClaimAction(vm, item)
                            }
                            val openHunt = remember(onOpenHunt, item) {
                                HuntCardOpenAction(onOpenHunt, item)
                            }
                            CompactHuntCard(
                                hunt = item,
                                signedIn = signedIn,
                                busy = claimingThisHunt,
                                onToggleClaim = claimHunt,
                                onOpen = openHunt,
                                onRequireSignIn = onRequireSignIn,
                            )
                        }
                    }
                }
            }

            item(key = "my-sightings") {
                MySightingsItem(
                    vm = vm,
                    onOpenSightings = onOpenSightings,
                    onRequireSignIn = onRequireSignIn,
                )
            }
        }
        // Horizontal padding comes from the page token, and the list uses extra bottom padding.
        // Items are separated by a fixed small gap.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Space.pageH,
                top = Space.lg,
                end = Space.pageH,
                bottom = Space.xxl,
            ),
            verticalArrangement = Arrangement.spacedBy(Space.sm),
            content = listContent,
        )
    }
}

@Composable
private fun LazyItemScope.LoadingItem() {
    // Shown alone in the hunt area, with no hunt cards next to it.
    TreasureLoading("Loading Hunts…")
}

@Composable
private fun LazyItemScope.EmptyItem() {
    // Uses the hunt icon with fixed text.
    TreasureEmpty(
        icon = TreasureIconType.Hunt,
        title = "No open Hunts",
        body = "VisionHunt will create routes from star lists, historical trips, ordinary purchases, and reports of missing or moved items.",
    )
}

/** The first hunt as the large card; like the compact cards, only this hunt shows its claim in flight. */
@Composable
private fun LazyItemScope.HuntCardItem(
    hunt: HuntRecord,
    vm: ShopperViewModel,
    onOpenHunt: (Long) -> Unit,
    onRequireSignIn: () -> Unit,
) {
    // This mirrors the compact card wiring, so the claim and open actions behave the same for
    // featured and compact hunts.
    FeaturedHunt(
        hunt = hunt,
        signedIn = vm.signedIn,
        busy = vm.claimingHuntId == hunt.id,
        onToggleClaim = remember(vm, hunt) { HuntCardClaimAction(vm, hunt) },
        onOpen = remember(onOpenHunt, hunt) { HuntCardOpenAction(onOpenHunt, hunt) },
        onRequireSignIn = onRequireSignIn,
    )
}

@Composable
private fun LazyItemScope.MoreTitleItem() {
    // Added only when there are two or more hunts.
    SectionTitle("More Hunts")
}

/** Opens my sightings; signed-out users are sent to sign in instead. */
@Composable
private fun LazyItemScope.MySightingsItem(
    vm: ShopperViewModel,
    onOpenSightings: () -> Unit,
    onRequireSignIn: () -> Unit,
) {
    // The click target is chosen when the row is composed. It sends the user to sightings when
    // signed in and to sign-in otherwise.
    ActionRow(
        title = "My sightings",
        subtitle = "Your item reports, ready to submit to a Hunt.",
        icon = TreasureIconType.Camera,
        onClick = if (vm.signedIn) onOpenSightings else onRequireSignIn,
    )
}

/** Click action that joins or leaves one hunt. */
private class HuntCardClaimAction(
    private val vm: ShopperViewModel,
    private val hunt: HuntRecord,
) : () -> Unit {
    /**
     * Whether the hunt is joined or left depends on toggleClaim in the view model.
     */
    override fun invoke() {
        vm.toggleClaim(hunt)
    }
}

/** Click action that opens one hunt by passing its id to onOpenHunt. */
private class HuntCardOpenAction(
    private val onOpenHunt: (Long) -> Unit,
    private val hunt: HuntRecord,
) : () -> Unit {
    /**
     * Passes only the id, so the receiver looks up the hunt by that id.
     */
    override fun invoke() {
        onOpenHunt(hunt.id)
    }
}
