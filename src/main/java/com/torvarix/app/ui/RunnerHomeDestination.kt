/*
 * Connects the runner hub to navigation. Batch taps open the batch route, sign-in demands open the
 * "profile" main destination, and back pops the stack.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

/** Runner hub. Reads auth from AuthViewModel. */
@Composable
fun RunnerHomeDestination(
    runnerVM: RunnerFulfillmentViewModel,
    authVM: AuthViewModel,
    nav: NavHostController,
) {
    // Signed in means only that the auth view model currently holds a user.
    val isAuthed = authVM.user != null
    RunnerHomeScreen(
        vm = runnerVM,
        signedIn = isAuthed,
        onBack = remember(nav) { { nav.popBackStack() } },
        onOpenBatch = remember(nav) { { batchId -> nav.navigate(Routes.runnerBatch(batchId)) } },
        onRequireSignIn = remember(nav) { { openMainDestination(nav, "profile") } },
    )
}
