package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** Renders a destination's [content] for its back-stack [entry]. */
internal class ScreenEntryContent(
    private val content: @Composable (NavBackStackEntry) -> Unit,
    private val entry: NavBackStackEntry,
) {
    /**
     * Lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Always renders the entry given at construction, never the current one.
        content(entry)
    }
}
