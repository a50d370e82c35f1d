/*
 * Handles an incoming shared-list token. Null or blank tokens are ignored. While an import sign-in
 * is pending, the token is parked in pendingSharedListToken. Otherwise it navigates to the
 * shared-list route.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal fun applyIncomingSharedListToken(
    incomingSharedListToken: String?,
    currentRoute: String?,
    nav: NavHostController,
    pendingAuthAction: MutableState<String?>,
    pendingSharedListToken: MutableState<String?>,
    backStackEntry: State<NavBackStackEntry?>
) {
    val sharedToken = incomingSharedListToken?.takeIf { it.isNotBlank() } ?: return
    // While sign-in for an import is pending, keep the token until it finishes
    if (pendingAuthAction.value == "import_shared_list") {
        pendingSharedListToken.value = sharedToken
        return
    }

    // The token argument is read only on the shared-list route. Anywhere else it stays null, so
    // any token navigates. A token equal to the one on screen does not navigate.
    val activeSharedToken = if (currentRoute == "shared-list?token={token}") {
        backStackEntry.value?.arguments?.getString("token")
    } else {
        null
    }
    if (activeSharedToken != sharedToken) {
        nav.navigate(Routes.sharedList(sharedToken)) {
            launchSingleTop = true
        }
    }
}
