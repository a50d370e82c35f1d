/*
 * Holds one notification decoded from JSON with snake_case keys, where absent optional keys take
 * the defaults below. The computed properties read typed entries from the free-form payload on
 * each access and give null or an empty string when an entry is missing.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

@Serializable
data class NotificationRecord(
    val id: Long,
    @SerialName("event_type") val eventType: String,
    @SerialName("resource_type") val resourceType: String = "",
    @SerialName("resource_id") val resourceId: Long? = null,
    val payload: JsonObject = JsonObject(emptyMap()),
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("created_at") val createdAt: String = "",
) {
    /**
     * Both 42 and "42" give 42, and a non-numeric value gives null, but an object or array entry
     * makes jsonPrimitive throw.
     */
    val shoppingListId: Long?
        get() = payload["shopping_list_id"]?.jsonPrimitive?.longOrNull

    val storeId: Long?
        get() = payload["store_id"]?.jsonPrimitive?.longOrNull

    val eventCategory: String
        get() = payload["event_category"]?.jsonPrimitive?.contentOrNull ?: ""

    val queryText: String
        get() = payload["query_text"]?.jsonPrimitive?.contentOrNull ?: ""

    val productName: String
        get() = payload["product_name"]?.jsonPrimitive?.contentOrNull ?: ""

    val shoppingListName: String
        get() = payload["shopping_list_name"]?.jsonPrimitive?.contentOrNull ?: ""
}
