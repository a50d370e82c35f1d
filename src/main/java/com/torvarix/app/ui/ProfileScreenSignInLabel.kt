package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the sign-in card's submit button, depending on whether registration mode is on.
internal class ProfileScreenSignInLabel(private val registerMode: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reads registerMode.value during composition, so toggling registration mode recomposes
        // this label.
        Text(if (registerMode.value) "Create account" else "Sign in")
    }
}
