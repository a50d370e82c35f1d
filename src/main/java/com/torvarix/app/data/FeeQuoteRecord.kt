/*
 * Holds one fee quote for JSON encoding and decoding with kotlinx.serialization, mapping
 * snake_case keys to camelCase properties through SerialName.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes; absent pricing inputs
 * such as fixedCents stay null, while feeCents falls back to zero.
 */
@Serializable
data class FeeQuoteRecord(
    val id: Long = 0,
    val version: Int = 0,
    val mode: String = "fixed",
    @SerialName("policy_id") val policyId: Long? = null,
    @SerialName("policy_version") val policyVersion: Int = 0,
    @SerialName("estimated_subtotal_cents") val estimatedSubtotalCents: Long = 0,
    @SerialName("fixed_cents") val fixedCents: Long? = null,
    @SerialName("percentage_bps") val percentageBps: Int? = null,
    @SerialName("minimum_fee_cents") val minimumFeeCents: Long? = null,
    @SerialName("maximum_fee_cents") val maximumFeeCents: Long? = null,
    @SerialName("fee_cents") val feeCents: Long = 0,
    val currency: String = "USD",
    @SerialName("refund_terms") val refundTerms: String = "",
    @SerialName("quote_hash") val quoteHash: String = "",
    @SerialName("expires_at") val expiresAt: String = ""
)
