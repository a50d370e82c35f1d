/*
 * Chooses the label for the survey export button from the view model's export state.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MappingExportLabel(vm: MappingViewModel) {
    // The order matters: while an export runs, the progress text wins even if a previous export
    // name is still set.
    val copy = when {
        vm.surveyExporting -> "Packaging survey…"
        vm.exportedSurveyName != null -> "Exported: ${vm.exportedSurveyName}"
        else -> "Export workstation survey ZIP"
    }
    Text(copy)
}
