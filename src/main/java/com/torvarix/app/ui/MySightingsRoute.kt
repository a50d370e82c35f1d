/*
 * Maps a back-stack entry onto MySightingsScreen and gives it remembered callbacks for going back,
 * opening a sighting, starting a report and sending the user to the profile destination when
 * sign-in is required.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

internal class MySightingsRoute(
    private val shopperVM: ShopperViewModel,
    private val nav: NavHostController,
    private val captureVM: CaptureViewModel,
    private val authVM: AuthViewModel,
    private val pendingAuthAction: MutableState<String?>,
    private val currentRoute: String?,
) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // The sighting id is turned into a destination string by Routes.sightingDetail.
        val openSighting = remember(nav) { { id: Long -> nav.navigate(Routes.sightingDetail(id)) } }
        // The keys include currentRoute and pendingAuthAction, so a new lambda is built whenever
        // either captured value differs.
        val onReport = remember(captureVM, authVM, nav, pendingAuthAction, currentRoute) {
            { startReport(captureVM, authVM, nav, currentRoute, pendingAuthAction) }
        }
        val openProfile = remember(nav) { { openMainDestination(nav, "profile") } }
        MySightingsScreen(
            vm = shopperVM,
            onBack = onBack,
            onOpenSighting = openSighting,
            onReportItem = onReport,
            onRequireSignIn = openProfile,
        )
    }
}
