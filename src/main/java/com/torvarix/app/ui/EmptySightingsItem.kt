package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List item shown when there are no sightings; its action runs onReportItem.
 */
internal class EmptySightingsItem(
    private val onReportItem: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the changed bits report no change (16) and the composer permits
        // skipping.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-874281400, changed, -1, "com.torvarix.app.ui.MySightingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MySightingsScreen.kt:111)")
        }
        EmptySightings(onReportItem, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
