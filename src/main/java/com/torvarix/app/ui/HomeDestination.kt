package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

/**
 * Composable destination for the home entry point. Reads the available
 * Hunt Points from [AuthViewModel.user] and forwards a stable callback bundle
 * to [HomeScreen] so the entry points are not recreated on every recomposition.
 */
@Composable
fun HomeDestination(
    shopperVM: ShopperViewModel,
    authVM: AuthViewModel,
    nav: NavHostController,
    captureVM: CaptureViewModel,
    pendingAuthAction: MutableState<String?>,
    currentRoute: String?,
) {
    // With no signed-in user the balance shows as 0 rather than hiding the figure.
    val balance = authVM.user?.points_balance ?: 0L
    // Keyed on nav only, so these callbacks keep the same identity across recompositions until the
    // controller changes.
    val onStartByList = remember(nav) { { openMainDestination(nav, "list") } }
    val onStartByMap = remember(nav) { { openMainDestination(nav, "map") } }
    // Preview and start-by-map both open the "map" destination.
    val onPreviewByMap = remember(nav) { { openMainDestination(nav, "map") } }
    val onViewHunts = remember(nav) { { openMainDestination(nav, "hunts") } }
    // Capture-on-map entry; depends on the auth state and the current route.
    val onStartByCaptureOnMap = remember(captureVM, authVM, nav, pendingAuthAction, currentRoute) {
        { startReport(captureVM, authVM, nav, currentRoute, pendingAuthAction) }
    }
    HomeScreen(
        vm = shopperVM,
        points = balance,
        onOpenList = onStartByList,
        onOpenMap = onStartByMap,
        onOpenRoute = onPreviewByMap,
        onOpenHunts = onViewHunts,
        onReportItem = onStartByCaptureOnMap,
    )
}
