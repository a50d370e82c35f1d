/*
 * Shows the bottom navigation bar only when a store is selected and the current page kind allows
 * it, sending taps on main destinations to openMainDestination.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.ui.design.PageKind
import com.torvarix.app.ui.design.TreasureBottomNavigation

@Composable
internal fun AppNavHostBottomBar(
    selectedStore: StoreSummary?,
    currentPageKind: PageKind,
    currentRoute: String?,
    nav: NavHostController
) {
    if (selectedStore != null && currentPageKind.showsBottomNav) {
        TreasureBottomNavigation(
            destinations = MainDestinations,
            currentRoute = currentRoute,
            onNavigate = remember(nav) {
                { route: String -> openMainDestination(nav, route) }
            }
        )
    }
}
