/*
 * String values for the three shopper mutation kinds.
 */
package com.torvarix.app.data.local

object ShopperMutationKind {
    const val EntryCompletion = "entry_completion"
    const val RouteStopStatus = "route_stop_status"
    const val RepeatTrip = "repeat_trip"
}
