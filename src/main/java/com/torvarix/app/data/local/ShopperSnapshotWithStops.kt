package com.torvarix.app.data.local

/**
 * Groups one snapshot with its route stop states and pending shopper mutations.
 */
data class ShopperSnapshotWithStops(
    val snapshot: ShopperSnapshotEntity,
    val routeStops: List<RouteStopStateEntity>,
    val mutations: List<ShopperMutationEntity>,
)
