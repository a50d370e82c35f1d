/*
 * Forwards each RouteAdvertisementRecord it receives to dismissAdvertisement on the held
 * ShopperViewModel, returning nothing.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.RouteAdvertisementRecord

internal class DismissAdvertisementRef(private val vm: ShopperViewModel) : (RouteAdvertisementRecord) -> Unit {
    override fun invoke(p1: RouteAdvertisementRecord) { vm.dismissAdvertisement(p1) }
}
