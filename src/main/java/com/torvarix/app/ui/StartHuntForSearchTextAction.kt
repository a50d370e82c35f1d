/*
 * Packages startHuntForSearchText with the current entries, the view model, both mutable states
 * and the hunt-opening callback into a no-argument callback. Each call passes these in the
 * helper's parameter order, which differs from the constructor's order.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.MutableState
import com.torvarix.app.data.ShoppingListEntryRecord

internal class StartHuntForSearchTextAction(
    private val items: List<ShoppingListEntryRecord>,
    private val vm: ShopperViewModel,
    private val matchingEntryIdDelegate: MutableState<Long?>,
    private val onOpenHunt: (Long) -> Unit,
    private val draftDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        startHuntForSearchText(items, vm, matchingEntryIdDelegate, onOpenHunt, draftDelegate)
    }
}
