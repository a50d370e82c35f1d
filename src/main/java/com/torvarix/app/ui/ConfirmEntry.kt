/*
 * Binds the confirm screen's actions to navigation: rescan pops back one destination, while submit
 * calls the capture view model first and then opens upload.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

@Composable
internal fun ConfirmEntry(captureVM: CaptureViewModel, authVM: AuthViewModel, nav: NavHostController) {
    ConfirmScreen(
        vm           = captureVM,
        authVM       = authVM,
        onRescan     = { nav.popBackStack() },
        onSubmit     = { captureVM.submit(); nav.navigate("upload") },
    )
}
