/*
 * Makes selectMapCandidate a function of an entry and a Long, forwarded to ShopperViewModel.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListEntryRecord

internal class SelectMapCandidateRef(private val vm: ShopperViewModel) : (ShoppingListEntryRecord, Long) -> Unit {
    override fun invoke(p1: ShoppingListEntryRecord, p2: Long) { vm.selectMapCandidate(p1, p2) }
}
