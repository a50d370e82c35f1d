/*
 * Serializable order handoff record: only order_id is required, and absent code, qr_payload or
 * expires_at keys decode as empty strings.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandoffCodeRecord(
    @SerialName("order_id") val orderId: Long,
    val code: String = "",
    @SerialName("qr_payload") val qrPayload: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
