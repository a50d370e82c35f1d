/*
 * Shows the route screen for the shopper view model. Back pops the stack, and the second callback
 * switches to the main "list" destination.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun RouteDestination(
    shopperVM: ShopperViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    RouteScreen(shopperVM, { nav.popBackStack() }, { openMainDestination(nav, "list") })
}
