/*
 * Hosts the order setup screen. Once an order is pushed, it opens that order's detail route.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
fun FulfillmentSetupDestination(
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    nav: NavHostController,
) {
    FulfillmentSetupScreen(
        vm = fulfillmentShopperVM,
        onBack = remember(nav) { { nav.popBackStack() } },
        onPush = remember(nav) {
            { orderId ->
                nav.navigate(Routes.fulfillmentOrder(orderId)) {
                    // Removes setup from the back stack, so pressing back on the new order skips
                    // the finished setup screen.
                    popUpTo("fulfillment_setup") { inclusive = true }
                }
            }
        },
    )
}
