/*
 * Drives the fulfillment order dashboard by passing the shopper's active list and the sign-in
 * state to the screen and turning its callbacks into navigation. Each callback is remembered
 * against its keys, so the same lambda survives recomposition.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

/** Order dashboard (fulfillment mode). Reads the signed-in state from AuthViewModel. */
@Composable
fun FulfillmentOrdersDestination(
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    shopperVM: ShopperViewModel,
    authVM: AuthViewModel,
    nav: NavHostController,
) {
    val activeList = shopperVM.activeList
    val isAuthed = authVM.user != null
    FulfillmentOrdersScreen(
        vm = fulfillmentShopperVM,
        activeList = activeList,
        isAuthed = isAuthed,
        onBack = remember(nav) { { nav.popBackStack() } },
        onNewOrder = remember(fulfillmentShopperVM, shopperVM, nav) {
            {
                // The list and matches are read at tap time rather than taken from the value
                // captured above. They reach the view model before navigation, so setup opens with
                // them already in place.
                fulfillmentShopperVM.prepare(
                    shopperVM.activeList,
                    shopperVM.matches,
                )
                nav.navigate("fulfillment_setup")
            }
        },
        onOrderClick = remember(nav) { { id -> nav.navigate(Routes.fulfillmentOrder(id)) } },
        onProfileTapped = remember(nav) { { openMainDestination(nav, "profile") } },
    )
}
