/*
 * Wires the capture screen's callbacks to navigation: a capture goes to confirm, declining
 * location returns home, and privacy opens an external link.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavHostController

@Composable
internal fun CaptureEntry(captureVM: CaptureViewModel, nav: NavHostController, isMapper: Boolean, uriHandler: UriHandler) {
    // Dismiss exists only for mappers and leads to map setup; other users get null.
    CaptureScreen(
        vm           = captureVM,
        onCaptured   = { nav.navigate("confirm") },
        onDismiss    = if (isMapper) ({ nav.navigate("map_setup") }) else null,
        onDeclineLocation = { openMainDestination(nav, "home") },
        onOpenPrivacy = { uriHandler.openUri("https://app.example/privacy") },
    )
}
