package com.torvarix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureIconType

/**
 * List item with a full-width Report another item button that runs onReportItem.
 */
internal class ReportItemButton(
    private val onReportItem: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // With no changed input the item is skipped, so the button is not rebuilt.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Tracing runs only while a trace is active; start and end must stay paired.
        if (isTraceInProgress()) {
            traceEventStart(-951884791, changed, -1, "com.torvarix.app.ui.MySightingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MySightingsScreen.kt:154)")
        }
        // The default mask 48 leaves the fifth and sixth arguments at their declared defaults.
        PrimaryAction("Report another item", onReportItem, Modifier.fillMaxWidth(), TreasureIconType.Camera, null, false, composer, 3462, 48)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
