package com.torvarix.app.ui

import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.ShoppingRouteRecord

private suspend fun ShopperViewModel.recordAddToListEvent(
    token: String,
    currentRoute: ShoppingRouteRecord,
    advertisement: RouteAdvertisementRecord
) {
    try {
        api.recordRouteAdvertisementEvent(
            accessToken = token,
            routeId = currentRoute.id,
            advertisementId = advertisement.id,
            eventType = "add_to_list"
        )
    } catch (e: Exception) {
        // A failed metric call is reported but not rethrown, so the item stays added and the
        // caller carries on.
        setRouteAdvertisementError("Item added, but the sponsored-offer metric could not sync.")
    }
}
