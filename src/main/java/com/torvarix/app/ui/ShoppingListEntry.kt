/*
 * Connects the shopping list screen to navigation, with some actions first handing shopper data to
 * a view model.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun ShoppingListEntry(
    shopperVM: ShopperViewModel,
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    nav: NavHostController,
) {
    // Route building uses the store map's floor, or "Ground" when there is no map, and opens the
    // map only through onReady; fulfillment setup receives the active list and matches before
    // navigating.
    ShoppingListScreen(
        viewModel           = shopperVM,
        fulfillmentVM       = fulfillmentShopperVM,
        onBuildRoute        = { shopperVM.buildRoute(floor = shopperVM.storeMap?.floor ?: "Ground", onReady = { openMainDestination(nav, "map") }) },
        onHunts             = { openMainDestination(nav, "hunts") },
        onHuntDetail        = { id -> nav.navigate(Routes.huntDetail(id)) },
        onProfile           = { openMainDestination(nav, "profile") },
        onFulfillment       = {
            fulfillmentShopperVM.prepare(
                list     = shopperVM.activeList,
                matches  = shopperVM.matches,
            )
            nav.navigate("fulfillment_setup")
        },
        onFulfillmentOrder  = { orderId -> nav.navigate(Routes.fulfillmentOrder(orderId)) },
        onOpenRoute         = { nav.navigate(Routes.ROUTE) },
    )
}
