/*
 * Turns navigation and sign-in state into the profile screen's callbacks. A pending auth action
 * key becomes a sign-in hint. Each button then navigates to a route, opens an external URI through
 * the URI handler, or starts a report through startReport with the shared pending-action state.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torvarix.app.auth.AuthViewModel

@Composable
internal fun ProfileDestination(
    entry: NavBackStackEntry,
    authVM: AuthViewModel,
    captureVM: CaptureViewModel,
    nav: NavHostController,
    pendingAuthAction: MutableState<String?>,
    currentRoute: String?,
    isMapper: Boolean,
    uriHandler: UriHandler,
    isRunner: Boolean,
) {
    // Only the three known keys produce a hint. For example, "start_report" gives the camera
    // message, while null or any other string passes a null hint.
    ProfileScreen(
        authVM = authVM,
        // Sign-in hint explaining the action that is waiting for authentication
        pendingAction = when (pendingAuthAction.value) {
            "retry_upload" -> "Your photo and report are saved. Sign in to finish uploading them."
            "import_shared_list" -> "Sign in to add an independent copy of the shared list."
            "start_report" -> "Sign in first, then we'll open the camera for your sighting."
            else -> null
        },
        onStartReport = {
            startReport(captureVM, authVM, nav, currentRoute, pendingAuthAction)
        },
        onMapSetup = { if (isMapper) nav.navigate("map_setup") },
        onSurveyHistory = { if (isMapper) nav.navigate("survey_history") },
        onPrivacy = { uriHandler.openUri("https://app-site.example/privacy") },
        onTerms = { uriHandler.openUri("https://app-site.example/terms") },
        onDeleteAccount = {
            uriHandler.openUri(
                "mailto:support@app-site.example?subject=Treasure%20Hunt%20account%20deletion",
            )
        },
        onFulfillmentOrders = { nav.navigate("fulfillment_orders") },
        onRunner = { if (isRunner) nav.navigate("runner") },
    )
}
