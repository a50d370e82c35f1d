/*
 * String states for outbox rows; overlays holds pending, in-flight and authentication-required,
 * leaving rejected and superseded out.
 */
package com.torvarix.app.data.local

object ShopperMutationState {
    const val Pending = "pending"
    const val InFlight = "in_flight"
    const val Rejected = "rejected"
    const val Superseded = "superseded"
    const val AuthenticationRequired = "authentication_required"

    val overlays = setOf(Pending, InFlight, AuthenticationRequired)
}
