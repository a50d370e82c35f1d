/*
 * Renders a save button's label inside a row as a callable composable, showing progress wording
 * while busy and "Save" otherwise.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ManageListDialogSaveButtonText(
    private val busy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() = Text(if (busy) "Saving..." else "Save")
}
