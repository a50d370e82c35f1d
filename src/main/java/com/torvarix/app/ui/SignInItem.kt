package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List item content for the sign-in prompt; the item scope argument is never used.
 */
internal class SignInItem(
    private val onRequireSignIn: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Nothing changed and the composer may skip: jump past this group.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Trace events are emitted only while a trace is recorded, and each start is paired with
        // the end below.
        if (isTraceInProgress()) {
            traceEventStart(1726327615, changed, -1, "com.torvarix.app.ui.MySightingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MySightingsScreen.kt:83)")
        }
        SignInForSightings(onRequireSignIn, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
