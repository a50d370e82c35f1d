/*
 * Serializable internal body sending one floor string under the JSON key floor.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class BuildRouteRequest(val floor: String)
