/*
 * Renders the shared list named by the entry's token and maps its callbacks to navigation. When
 * sign-in is required, the token and an import_shared_list action are stored in caller-owned
 * states before profile opens; copying or going back first calls onSharedListConsumed.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvarix.app.auth.AuthViewModel

@Composable
internal fun SharedListRouteContent(
    entry: NavBackStackEntry,
    shopperVM: ShopperViewModel,
    authVM: AuthViewModel,
    pendingSharedListToken: MutableState<String?>,
    pendingAuthAction: MutableState<String?>,
    nav: NavHostController,
    onSharedListConsumed: () -> Unit
) {
    // Nothing is shown when the route carries no token
    val token = entry.arguments?.getString("token") ?: return
    return SharedListScreen(
        vm = shopperVM,
        token = token,
        signedIn = authVM.user != null,
        onRequireSignIn = {
            pendingSharedListToken.value = token
            pendingAuthAction.value = "import_shared_list"
            nav.navigate("profile") { launchSingleTop = true }
        },
        onCopied = {
            onSharedListConsumed()
            nav.navigate("list") {
                // Clears the stack above home, saving its state, so list does not pile onto the
                // shared-list screen.
                popUpTo("home") { saveState = true }
                launchSingleTop = true
            }
        },
        onStoreResolved = { _: Long -> },
        onBack = {
            onSharedListConsumed()
            if (!nav.popBackStack()) {
                // When nothing could be popped, home is opened instead.
                nav.navigate("home")
            }
        }
    )
}
