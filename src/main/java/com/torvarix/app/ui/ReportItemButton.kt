/*
 * Full-width list button labelled Report another item, shown with a camera icon, that passes
 * clicks straight to the onReportItem callback the caller supplies.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureIconType

@Composable
internal fun LazyItemScope.ReportItemButton(
    onReportItem: () -> Unit,
) {
    // Style and enabled stay at their declared defaults.
    PrimaryAction("Report another item", onReportItem, Modifier.fillMaxWidth(), TreasureIconType.Camera)
}
