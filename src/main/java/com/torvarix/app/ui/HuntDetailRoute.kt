/*
 * Turns a navigation back-stack entry into a HuntDetailScreen call by reading the hunt id argument
 * and wiring the screen's callbacks to navigation and report-starting helpers. Each callback is
 * remembered, keyed on the objects it captures, so recomposition reuses it until one of those
 * changes. StartHuntRef and StartSelfFoundRef are function-typed classes that pass a target id,
 * with their captured view models and controller, to startHuntReport and startSelfFoundReport.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

internal class HuntDetailRoute(
    private val shopperVM: ShopperViewModel,
    private val nav: NavHostController,
    private val authVM: AuthViewModel,
    private val captureVM: CaptureViewModel,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // If the entry has no arguments bundle, nothing is composed for this destination.
        val args = entry.arguments ?: return
        // Bundle.getLong gives 0 when the key is absent, so a missing id reaches the screen as 0.
        val huntId = args.getLong("huntId")
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val startHunt = remember(authVM, nav, captureVM) { StartHuntRef(authVM, captureVM, nav) }
        val startSelfFound = remember(authVM, nav, captureVM) { StartSelfFoundRef(authVM, captureVM, nav) }
        val openProfile = remember(nav) { { openMainDestination(nav, "profile") } }
        HuntDetailScreen(
            vm = shopperVM,
            huntId = huntId,
            onBack = onBack,
            onReportForHunt = startHunt,
            onSelfFound = startSelfFound,
            onRequireSignIn = openProfile,
        )
    }
}

internal class StartHuntRef(
    private val authVM: AuthViewModel,
    private val captureVM: CaptureViewModel,
    private val nav: NavHostController,
) : (Long) -> Unit {
    override fun invoke(targetId: Long) {
        startHuntReport(authVM, captureVM, nav, targetId)
    }
}

internal class StartSelfFoundRef(
    private val authVM: AuthViewModel,
    private val captureVM: CaptureViewModel,
    private val nav: NavHostController,
) : (Long) -> Unit {
    override fun invoke(targetId: Long) {
        startSelfFoundReport(authVM, captureVM, nav, targetId)
    }
}
