/*
 * Packages addSearchTextToList with its view model and both mutable states into a reusable
 * no-argument callback object.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.MutableState

internal class AddSearchTextToListAction(
    private val vm: ShopperViewModel,
    private val draftDelegate: MutableState<String>,
    private val matchingEntryIdDelegate: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        addSearchTextToList(vm, draftDelegate, matchingEntryIdDelegate)
    }
}
