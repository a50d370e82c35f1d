/*
 * Shows the order detail screen for the order id taken from the back-stack arguments, with back
 * wired to popping the navigation stack.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun FulfillmentOrderDetailDestination(
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // Bundle.getLong gives 0 for a missing key, so this draws nothing only when the entry has no
    // arguments bundle at all.
    val orderId = backStackEntry.arguments?.getLong("orderId") ?: return
    FulfillmentOrderDetailScreen(
        vm = fulfillmentShopperVM,
        orderId = orderId,
        onBack = remember(nav) { { nav.popBackStack() } },
    )
}
