/*
 * Serializable value with a single required Boolean field named recorded.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AdvertisementEventResult(val recorded: Boolean)
