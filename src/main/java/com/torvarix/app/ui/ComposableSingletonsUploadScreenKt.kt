/*
 * Holds button-content lambdas for the upload screen, one per label, inside a singleton object so
 * every caller shares the same instance. Each draws its text within a RowScope content slot.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable button contents for the upload screen.
 */
internal object ComposableSingletonsUploadScreenKt {
    /**
     * Draws nothing, so a button given this content has an empty slot; lambda1806575645 below
     * behaves the same way.
     */
    internal val lambda1116591024: @Composable RowScope.() -> Unit = { }

    internal val lambda1806575645: @Composable RowScope.() -> Unit = { }

    internal val retryClosingHuntLabel: @Composable RowScope.() -> Unit = {
        Text("Retry closing Hunt")
    }

    internal val recordAnotherLabel: @Composable RowScope.() -> Unit = {
        Text("Record another")
    }

    internal val backToHuntLabel: @Composable RowScope.() -> Unit = {
        Text("Back to Hunt")
    }

    internal val retryHuntAttachmentLabel: @Composable RowScope.() -> Unit = {
        Text("Retry Hunt attachment")
    }

    /**
     * Shows the same text as backToHuntLabel but is a separate instance.
     */
    internal val backToHuntLabel2: @Composable RowScope.() -> Unit = {
        Text("Back to Hunt")
    }

    internal val backToFormLabel: @Composable RowScope.() -> Unit = {
        Text("Back to form")
    }

    internal val continueToSignInLabel: @Composable RowScope.() -> Unit = {
        Text("Continue to sign in")
    }
}
