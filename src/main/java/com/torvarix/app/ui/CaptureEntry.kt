package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavHostController

@Composable
private fun CaptureEntry(captureVM: CaptureViewModel, nav: NavHostController, isMapper: Boolean, uriHandler: UriHandler) {
    // Non-mappers get null for onMapSetup rather than an action, so only mappers can navigate to
    // map_setup from here.
    CaptureScreen(
        viewModel    = captureVM,
        onConfirm    = { nav.navigate("confirm") },
        onMapSetup   = if (isMapper) ({ nav.navigate("map_setup") }) else null,
        onHome       = { nav.openMainDestination("home") },
        onPrivacy    = { uriHandler.openUri("https://app.example/privacy") },
    )
}
