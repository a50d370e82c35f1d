/*
 * Holds one checkout record that kotlinx.serialization reads and writes, mapping snake_case JSON
 * keys to the camelCase properties through @SerialName.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, zero, "USD",
 * "pending" or null rather than failing.
 */
@Serializable
data class ProviderCheckoutRecord(
    val provider: String = "",
    @SerialName("checkout_url") val checkoutUrl: String = "",
    @SerialName("app_link") val appLink: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0L,
    val currency: String = "USD",
    val status: String = "pending",
    @SerialName("external_reference") val externalReference: String = "",
    @SerialName("fee_quote_id") val feeQuoteId: Long? = null,
    @SerialName("manifest_id") val manifestId: Long? = null,
    @SerialName("manifest_version") val manifestVersion: Int? = null,
    @SerialName("manifest_hash") val manifestHash: String = ""
)
