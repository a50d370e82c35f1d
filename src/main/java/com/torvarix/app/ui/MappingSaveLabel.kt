/*
 * Labels the save button by mode: ARCORE retries the evidence upload, and other modes save a map
 * revision.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MappingSaveLabel(vm: MappingViewModel) {
    Text(
        text = if (vm.mode == MappingMode.ARCORE) {
            "Retry evidence upload"
        } else {
            "Save map revision"
        },
    )
}
