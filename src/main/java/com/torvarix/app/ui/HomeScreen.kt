/*
 * Builds the home screen from a ShopperViewModel: a shopping-list entry bar, a route card or an
 * empty-route placeholder, a live hunt card or an empty-hunt placeholder, and a row for reporting
 * a missed item. Navigation leaves through the callback parameters, while the route and hunt data
 * are read straight from the view model on each recomposition. Repeating a finished trip takes two
 * steps: the route card only raises a local flag, and the confirmation dialog that flag shows is
 * what calls vm.repeatTrip(). Remaining item counts come from the active list's entries when there
 * is one, and from the route's stops otherwise.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.ui.design.ActionStyle
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIcon
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasurePage
import kotlin.math.ceil
import kotlin.math.roundToInt

@Composable
fun HomeScreen(
    vm: ShopperViewModel,
    points: Long,
    onOpenList: () -> Unit,
    onOpenMap: () -> Unit,
    onOpenRoute: () -> Unit,
    onOpenHunts: () -> Unit,
    onReportItem: () -> Unit
) {
    val route = vm.route
    // Only the first hunt in the view model's list is featured; an empty list yields null and the
    // placeholder card is shown instead.
    val liveHunt = vm.hunts.firstOrNull()
    // Keyed on the route id, so a different route (or no route) starts with the dialog hidden;
    // rememberSaveable keeps the flag across configuration changes.
    var showRepeatTripConfirmation by rememberSaveable(route?.id) { mutableStateOf(false) }
    // The equality check with a non-null string also proves route is non-null, which lets the next
    // line read route.stops without a safe call.
    if (showRepeatTripConfirmation && route?.status == "completed") {
        // Counts every list entry, finished or not, because the whole list is repeated; with no
        // active list it falls back to the stop count, e.g. 5 stops gives 5.
        val selectedItemCount = vm.activeList?.entries?.size ?: route.stops.size
        // The flag is cleared before repeatTrip runs, so the dialog closes even if the repeat
        // leaves the route in the completed state.
        RepeatTripConfirmationDialog(
            itemCount = selectedItemCount,
            onConfirm = {
                showRepeatTripConfirmation = false
                vm.repeatTrip()
            },
            onDismiss = { showRepeatTripConfirmation = false }
        )
    }

    // The points are shown as the page metric, e.g. 120 becomes "120 PTS".
    TreasurePage(
        title = "Treasure Hunt",
        metric = "$points PTS",
        metricIsReward = true,
        scrollable = true
    ) {
        // The whole pill is one click target that opens the list; the Add icon inside it has no
        // click handler of its own.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clickable(onClick = onOpenList),
            shape = Shape.pill,
            color = TreasureColors.paper,
            shadowElevation = 6.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .background(TreasureColors.blue, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Aa",
                        color = TreasureColors.paper,
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 11.sp
                    )
                }
                Spacer(Modifier.width(14.dp))
                // The weight takes all free width, which pushes the Add icon to the far end of the
                // bar.
                Text(
                    "Edit your shopping list",
                    color = TreasureColors.inkSoft,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                Icon(Icons.Filled.Add, contentDescription = "Add item", tint = TreasureColors.blue)
            }
        }

        Spacer(Modifier.height(Space.xl))
        SectionTitle("Today's route", "Edit list", onOpenList)
        Spacer(Modifier.height(Space.md))
        if (route != null) {
            val activeEntries = vm.activeList?.entries
            // An open entry has no completedAt, e.g. 6 entries with 2 completed gives 4; with no
            // active list, only stops whose status is "pending" count, e.g. 3 stops with 2 pending
            // gives 2.
            val remainingItemCount = activeEntries?.count { it.completedAt == null }
                ?: route.stops.count { it.status == "pending" }
            HomeRouteCard(
                route = route,
                remainingItemCount = remainingItemCount,
                map = vm.routeMap,
                onOpenMap = onOpenMap,
                onOpenRoute = onOpenRoute,
                repeatPending = vm.repeatTripPending,
                onRepeatTrip = { showRepeatTripConfirmation = true }
            )
        } else {
            val activeEntries = vm.activeList?.entries
            // With no active list the count is 0, which makes the empty card prompt the user to
            // add items.
            val remainingItemCount = activeEntries?.count { it.completedAt == null } ?: 0
            EmptyRouteCard(remainingItemCount, vm.signedIn, onOpenList)
        }

        Spacer(Modifier.height(Space.xl))
        SectionTitle("Live at this Store", "See all", onOpenHunts)
        Spacer(Modifier.height(Space.md))
        if (liveHunt != null) {
            LiveHuntCard(liveHunt, onOpenHunts)
        } else {
            EmptyHuntCard(onOpenHunts)
        }

        Spacer(Modifier.height(Space.md))
        // A transparent, outlined row, so it reads as a lighter action than the filled cards above
        // it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onReportItem),
            shape = Shape.card,
            color = Color.Transparent,
            border = BorderStroke(1.dp, TreasureColors.line)
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(44.dp)
                        .background(TreasureColors.cream, Shape.chip),
                    contentAlignment = Alignment.Center
                ) { TreasureIcon(TreasureIconType.Search, Modifier.size(22.dp)) }
                Spacer(Modifier.width(14.dp))
                Text(
                    "Help map a missed item",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                TreasureIcon(TreasureIconType.Arrow, Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Summarises a route as a status label, items left, estimated minutes and distance, then
 * optionally adds a map preview and, for completed routes, a repeat button.
 */
@Composable
private fun HomeRouteCard(
    route: ShoppingRouteRecord,
    remainingItemCount: Int,
    map: StoreMapRecord?,
    onOpenMap: () -> Unit,
    onOpenRoute: () -> Unit,
    repeatPending: Boolean,
    onRepeatTrip: () -> Unit
) {
    // routeDisplayMetrics gives a pair that is destructured into the distance shown in metres and
    // a duration in seconds.
    val (distance, seconds) = routeDisplayMetrics(route)
    // Partial minutes round up, e.g. 61 s gives 2 min, 120 s gives 2 min and 0 s gives 0 min.
    val minutes = ceil(seconds / 60.0).toInt()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenRoute),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, TreasureColors.line)
    ) {
        Column(
            modifier = Modifier
                // Thin gold strip along the top edge of the card.
                .drawBehind {
                    // The rect starts at the top-left corner with the full width and a 2 dp
                    // height; because drawBehind comes before padding, it spans the padded area
                    // too.
                    drawRect(
                        TreasureColors.goldEdge,
                        size = Size(size.width, 2.dp.toPx())
                    )
                }
                .padding(18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Only "completed" gets the finished label; any other status string reads as
                    // ready.
                    Text(
                        if (route.status == "completed") "ROUTE COMPLETE" else "SHOPPING ROUTE READY",
                        color = TreasureColors.success,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(Modifier.height(4.dp))
                    Text("$remainingItemCount left · $minutes min", style = MaterialTheme.typography.titleLarge)
                }
                // roundToInt rounds halves up, so 12.5 shows as "13 m" and 12.4 as "12 m".
                Text("${distance.roundToInt()} m", style = MaterialTheme.typography.labelMedium)
            }
            // The preview needs both the route and its store map, so without a map the card shows
            // only text.
            if (map != null) {
                Spacer(Modifier.height(15.dp))
                Box(Modifier.fillMaxWidth().aspectRatio(1.52f)) {
                    // Touching the canvas opens the full map; the Box lets the USER badge sit on
                    // top of the canvas at its bottom-end corner.
                    RouteMapCanvas(
                        route = route,
                        map = map,
                        onInteractionStart = onOpenMap,
                        modifier = Modifier.fillMaxSize()
                    )
                    Surface(
                        color = TreasureColors.blueSoft,
                        contentColor = TreasureColors.blue,
                        shape = Shape.pill,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                Modifier
                                    .size(6.dp)
                                    .background(TreasureColors.blue, Shape.pill)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text("USER", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // The repeat action is offered only on completed routes, which matches the status
            // check that guards the dialog in HomeScreen.
            if (route.status == "completed") {
                Spacer(Modifier.height(12.dp))
                // The click is disabled while a repeat is pending, so a second confirmation cannot
                // be started, and the label switches to "Repeating...".
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clickable(enabled = !repeatPending, onClick = onRepeatTrip),
                    shape = Shape.pill,
                    color = RoutePathColor.copy(alpha = 0.16f),
                    border = BorderStroke(1.dp, RoutePathColor.copy(alpha = 0.38f))
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (repeatPending) "Repeating..." else "Repeat this trip",
                            style = MaterialTheme.typography.labelLarge,
                            color = RoutePathColor
                        )
                    }
                }
            }
        }
    }
}

/**
 * The message checks sign-in first, so a signed-out user with items still sees the sign-in prompt;
 * the button label depends only on the item count, and both labels share one click handler.
 */
@Composable
private fun EmptyRouteCard(itemCount: Int, signedIn: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.paper,
        border = BorderStroke(1.dp, TreasureColors.line)
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(
                when {
                    !signedIn -> "Sign in to build a Store route."
                    itemCount == 0 -> "Add items to build your first route."
                    else -> "$itemCount items are ready to route."
                },
                color = TreasureColors.inkSoft,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            PrimaryAction(
                if (itemCount == 0) "Open My list" else "Build my route",
                onClick,
                Modifier.fillMaxWidth(),
                TreasureIconType.Map,
                style = ActionStyle.Primary
            )
        }
    }
}

/**
 * Shows the featured hunt with its reward, query, store and join state; the card and its button
 * both call the same onClick.
 */
@Composable
private fun LiveHuntCard(hunt: HuntRecord, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.darkSurface,
        contentColor = TreasureColors.paper
    ) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("OPEN HUNT", color = TreasureColors.goldGlow, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                // Shows the larger of the two point fields, e.g. rewardPoints 0 and points 50
                // gives "+50 PTS".
                Text(
                    "+${hunt.rewardPoints.coerceAtLeast(hunt.points)} PTS",
                    color = TreasureColors.goldGlow,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Spacer(Modifier.height(18.dp))
            // A blank query, empty or only whitespace, falls back to the hunt title.
            Text(hunt.queryText.ifBlank { hunt.title }, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(6.dp))
            // A blank store name is replaced by a generic label, so this line is never left empty.
            Text(
                hunt.storeName.ifBlank { "Selected Store" },
                color = TreasureColors.darkMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))
            // claimedByMe changes only the label and icon; the action still just opens the hunts
            // screen.
            PrimaryAction(
                if (hunt.claimedByMe) "Hunt joined" else "View Hunt",
                onClick,
                Modifier.fillMaxWidth(),
                if (hunt.claimedByMe) TreasureIconType.Check else TreasureIconType.Arrow,
                style = ActionStyle.Reward
            )
        }
    }
}

/**
 * Placeholder for when no hunt is live; tapping it still opens the hunts screen.
 */
@Composable
private fun EmptyHuntCard(onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = TreasureColors.creamDeep
    ) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "The next verified hunt will appear here when it opens at this Store.",
                color = TreasureColors.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f)
            )
            TreasureIcon(TreasureIconType.Arrow, Modifier.size(18.dp))
        }
    }
}
