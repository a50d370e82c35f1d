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
 * Load-more button shown at the end of the list, full width with a plus icon.
 */
internal class LoadMoreItem(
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
            traceEventStart(1819708900, changed, -1, "com.torvarix.app.ui.MySightingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MySightingsScreen.kt:139)")
        }
        // While sightingsLoadingMore is true the label reads Loading... and the button below is
        // disabled, so no second page request starts from it.
        val label = if (vm.sightingsLoadingMore) {
            "Loading..."
        }
        else {
            "Load more"
        }
        val model = vm
        composer.startReplaceGroup(5004770)
        val changedInstance = composer.changedInstance(model)
        var remembered = composer.rememberedValue()
        // Recreated only when vm is a new instance, so the button keeps a stable onClick across
        // recompositions.
        if (changedInstance || remembered === Composer.Empty) {
            remembered = LoadMoreSightingsFromButton(model)
            composer.updateRememberedValue(remembered)
        }
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        // The default mask 16 leaves the fifth argument at its declared default.
        PrimaryAction(label, onClick, Modifier.fillMaxWidth(), TreasureIconType.Plus, null, !vm.sightingsLoadingMore, composer, 3456, 16)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
