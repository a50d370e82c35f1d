/*
 * Labels the submit button, switching to a notice once the sighting has already been submitted.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SubmitSightingLabel(submitted: Boolean) {
    Text(
        if (submitted) {
            "Sighting already submitted"
        } else {
            "Submit to Hunt"
        },
    )
}
