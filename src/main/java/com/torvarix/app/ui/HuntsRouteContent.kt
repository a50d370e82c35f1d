package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
private fun HuntsRouteContent(shopperVM: ShopperViewModel, nav: NavHostController) {
    // Profile goes through openMainDestination, unlike the plain navigate calls for sightings and
    // hunt detail.
    return HuntsScreen(
        vm = shopperVM,
        onMySightings = { nav.navigate("my_sightings") },
        onOpen = { id -> nav.navigate(Routes.huntDetail(id)) },
        onOpenProfile = { openMainDestination(nav, "profile") }
    )
}
