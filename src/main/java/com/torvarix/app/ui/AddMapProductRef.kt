/*
 * Wraps ShopperViewModel.addMapProduct as a function taking a ProductSummary, forwarding each
 * call.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ProductSummary

internal class AddMapProductRef(private val vm: ShopperViewModel) : (ProductSummary) -> Unit {
    override fun invoke(p1: ProductSummary) { vm.addMapProduct(p1) }
}
