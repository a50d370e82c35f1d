/*
 * A no-argument function value; each invocation runs clearProductSearch on ShopperViewModel.
 */
package com.torvarix.app.ui

internal class ClearProductSearchRef(private val vm: ShopperViewModel) : () -> Unit {
    override fun invoke() { vm.clearProductSearch() }
}
