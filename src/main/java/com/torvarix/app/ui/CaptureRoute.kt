/*
 * Wires UploadScreen's callbacks, each pairing a view-model call with a back-stack change;
 * remember, keyed on the inputs, keeps each lambda the same across recompositions until a key
 * changes.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun CaptureRoute(
    entry: NavBackStackEntry,
    captureVM: CaptureViewModel,
    nav: NavHostController,
    pendingAuthAction: MutableState<String?>,
    shopperVM: ShopperViewModel
) {
    val onClear: () -> Unit = remember(captureVM, nav) {
        {
            captureVM.clearUploadState()
            nav.popBackStack()
        }
    }
    val onDone: () -> Unit = remember(captureVM, nav) {
        {
            captureVM.resetForNext()
            // Pops the entries above the capture destination but keeps capture itself on the
            // stack.
            nav.popBackStack("capture", inclusive = false)
        }
    }
    val onHome: () -> Unit = remember(captureVM, nav) {
        {
            captureVM.resetForNext()
            openMainDestination(nav, "home")
        }
    }
    val onAuth = remember(pendingAuthAction, nav) { requestUploadSignInAction(nav, pendingAuthAction) }
    val onHunt = remember(shopperVM, nav) {
        { huntId: Long ->
            shopperVM.openHunt(huntId)
            // popUpTo home removes destinations above home before hunt detail is pushed, and
            // launchSingleTop skips a duplicate if hunt detail is already on top.
            nav.navigate(Routes.huntDetail(huntId)) { popUpTo("home"); launchSingleTop = true }
        }
    }
    UploadScreen(captureVM, onClear, onDone, onHome, onAuth, onHunt)
}
