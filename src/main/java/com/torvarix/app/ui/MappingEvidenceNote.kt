/*
 * Picks an explanatory note for the mapping screen from the view model's mode and upload state,
 * then shows it with 16 dp padding.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.MappingEvidenceNote(vm: MappingViewModel) {
    // ARCORE mode has two messages: one when the evidence upload failed, which points to the
    // no-evidence fallback, and one for any other finalize failure. Every other mode gets a note
    // on what the upload leaves out.
    val copy = if (vm.mode == MappingMode.ARCORE) {
        if (vm.evidenceUploadFailed) {
            "The evidence upload did not finalize this map. Retry it below. Submitting without evidence is available as an explicit fallback, but the server will not be able to reconstruct this survey later."
        } else {
            "The live draft could not be finalized. Retry the evidence upload below. The optional workstation ZIP remains available as a backup."
        }
    } else {
        "The upload contains this graph only. It contains no GPS, images, raw sensor events, device identifier, or mapper account."
    }
    Text(text = copy, modifier = Modifier.padding(16.dp))
}
