/*
 * Adapts addAdvertisementToList on the held ShopperViewModel into a one-argument function value.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.RouteAdvertisementRecord

internal class AddAdvertisementToListRef(private val vm: ShopperViewModel) : (RouteAdvertisementRecord) -> Unit {
    override fun invoke(p1: RouteAdvertisementRecord) { vm.addAdvertisementToList(p1) }
}
