/*
 * Passes its String argument straight to ShopperViewModel.searchProducts on each call.
 */
package com.torvarix.app.ui

internal class SearchProductsRef(private val vm: ShopperViewModel) : (String) -> Unit {
    override fun invoke(p1: String) { vm.searchProducts(p1) }
}
