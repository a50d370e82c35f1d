package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List item that shows the sightings error with a retry that refreshes the list.
 */
internal class SightingsErrorItem(
    private val vm: ShopperViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632584087, changed, -1, "com.torvarix.app.ui.MySightingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MySightingsScreen.kt:103)")
        }
        // A null error still renders this item, just with empty text.
        val sightingsError = vm.sightingsError ?: ""
        val model = vm
        // Remember the retry reference for as long as the view model instance stays the same.
        composer.startReplaceGroup(5004770)
        val changedInstance = composer.changedInstance(model)
        var remembered = composer.rememberedValue()
        // A new reference is built on the first pass or when vm is a different instance, so retry
        // never targets a stale model.
        if (changedInstance || remembered === Composer.Empty) {
            remembered = RefreshSightingsFunction(model)
            composer.updateRememberedValue(remembered)
        }
        val onRetry = remembered as () -> Unit
        // Must match the startReplaceGroup above, or the composer's group structure breaks.
        composer.endReplaceGroup()
        SightingsError(sightingsError, onRetry, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
