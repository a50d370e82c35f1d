/*
 * Renders a delete button's label inside a row as a callable composable, with the wording chosen
 * by the busy flag.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal class ManageListDialogDeleteButtonText(
    private val busy: Boolean,
) {
    /**
     * The label uses the theme's error color in both the busy and idle states.
     */
    @Composable
    operator fun RowScope.invoke() =
        Text(if (busy) "Deleting..." else "Delete", color = MaterialTheme.colorScheme.error)
}
