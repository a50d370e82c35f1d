/*
 * Serializable pairing of a list with its route; the reused_plan field falls back to false when
 * the input omits it.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RepeatTripRecord(
    val list: ShoppingListRecord,
    val route: ShoppingRouteRecord,
    @SerialName("reused_plan") val reusedPlan: Boolean = false,
)
