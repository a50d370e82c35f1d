/*
 * Maps one fulfillment event between JSON with snake_case keys and a Kotlin data class through
 * kotlinx.serialization.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding requires only id and event_type; an absent actor_type, payload or created_at becomes an
 * empty string or empty object.
 */
@Serializable
data class FulfillmentEventRecord(

    val id: Long,

    @SerialName("event_type")
    val eventType: String,

    @SerialName("actor_type")
    val actorType: String = "",

    val payload: JsonObject = JsonObject(emptyMap()),

    @SerialName("created_at")
    val createdAt: String = ""
)
