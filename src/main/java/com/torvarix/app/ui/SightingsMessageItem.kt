package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List item showing a message whose retry target depends on sightingsHasMore at composition time.
 */
internal class SightingsMessageItem(
    private val message: String,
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
            traceEventStart(-1117751575, changed, -1, "com.torvarix.app.ui.MySightingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MySightingsScreen.kt:126)")
        }
        // With more pages left the retry fetches the next page, otherwise it refreshes the list.
        val onRetry: () -> Unit
        if (vm.sightingsHasMore) {
            // Each branch opens its own group key, so switching branches replaces the remembered
            // reference instead of reusing the other branch's one.
            composer.startReplaceGroup(-55559364)
            val model = vm
            composer.startReplaceGroup(5004770)
            val changedInstance = composer.changedInstance(model)
            var remembered = composer.rememberedValue()
            // Rebuilt only on first composition or when vm changes identity.
            if (changedInstance || remembered === Composer.Empty) {
                remembered = LoadMoreSightingsFromMessage(model)
                composer.updateRememberedValue(remembered)
            }
            onRetry = remembered as () -> Unit
            composer.endReplaceGroup()
            // Closes the inner remember group first, then the branch group, in reverse order of
            // opening.
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-55461125)
            val model = vm
            composer.startReplaceGroup(5004770)
            val changedInstance = composer.changedInstance(model)
            var remembered = composer.rememberedValue()
            if (changedInstance || remembered === Composer.Empty) {
                remembered = RefreshSightingsFromMessage(model)
                composer.updateRememberedValue(remembered)
            }
            onRetry = remembered as () -> Unit
            composer.endReplaceGroup()
            composer.endReplaceGroup()
        }
        SightingsError(message, onRetry, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
