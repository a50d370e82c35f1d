/*
 * Exposes chooseEntryProduct as a two-argument function value; entry and product pass to
 * ShopperViewModel in order.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord

internal class ChooseEntryProductRef(private val vm: ShopperViewModel) : (ShoppingListEntryRecord, ProductSummary) -> Unit {
    override fun invoke(p1: ShoppingListEntryRecord, p2: ProductSummary) { vm.chooseEntryProduct(p1, p2) }
}
