package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
private fun ShoppingListEntry(
    shopperVM: ShopperViewModel,
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    nav: NavHostController,
) {
    // The map opens only from buildRoute's onComplete callback, not as soon as the button is
    // pressed.
    ShoppingListScreen(
        viewModel           = shopperVM,
        fulfillmentVM       = fulfillmentShopperVM,
        onBuildRoute        = { shopperVM.buildRoute(onComplete = { nav.openMainDestination("map") }) },
        onHunts             = { nav.openMainDestination("hunts") },
        onHuntDetail        = { id -> nav.navigate(Routes.huntDetail(id)) },
        onProfile           = { nav.openMainDestination("profile") },
        onFulfillment       = {
            fulfillmentShopperVM.prepare(
                list     = shopperVM.activeList,
                matches  = shopperVM.matches,
            )
            nav.navigate("fulfillment_setup")
        },
        onFulfillmentOrder  = { orderId -> nav.navigate(Routes.fulfillmentOrder(orderId)) },
    )
}
