/*
 * Room relation that loads one shopper snapshot together with every route stop state and queued
 * mutation row sharing its user_id.
 */
package com.torvarix.app.data.local

import androidx.room.Embedded
import androidx.room.Relation

data class ShopperSnapshotWithStops(
    @Embedded val snapshot: ShopperSnapshotEntity,
    @Relation(parentColumn = "user_id", entityColumn = "user_id")
    val routeStops: List<RouteStopStateEntity>,
    @Relation(parentColumn = "user_id", entityColumn = "user_id")
    val mutations: List<ShopperMutationEntity>,
)
