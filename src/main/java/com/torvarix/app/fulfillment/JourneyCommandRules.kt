/*
 * Decides whether a fetched fulfillment order already reflects a given journey action.
 */
package com.torvarix.app.fulfillment

import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.JourneyRequest

import java.time.Instant

val journeyTerminalOrderStatuses =
    setOf("cancelled", "no_show", "expired", "exception", "completed")

internal fun journeyActionReflected(
    action: String,
    request: JourneyRequest,
    order: FulfillmentOrderRecord,
): Boolean {
    // A terminal order counts as reflected, whatever the action.
    if (order.status in journeyTerminalOrderStatuses) {
        return true
    }
    val journey = order.journey ?: return false
    return when (action) {
        "start" -> journey.state in setOf("en_route", "approaching", "arrived")
        "update" -> runCatching {
            !Instant.parse(journey.updatedAt).isBefore(Instant.parse(request.capturedAt))
        }.getOrDefault(false)
        "arrive" -> journey.state == "arrived"
        "stop" -> journey.state in setOf("stopped", "not_en_route")
        else -> false
    }
}
