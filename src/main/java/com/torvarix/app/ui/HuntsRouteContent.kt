/*
 * Wires the hunts screen's callbacks to navigation: sightings and a hunt's detail push routes, and
 * a sign-in demand opens the profile destination.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun HuntsRouteContent(shopperVM: ShopperViewModel, nav: NavHostController) {
    return HuntsScreen(
        vm = shopperVM,
        onOpenSightings = { nav.navigate("my_sightings") },
        onOpenHunt = { id -> nav.navigate(Routes.huntDetail(id)) },
        onRequireSignIn = { openMainDestination(nav, "profile") }
    )
}
