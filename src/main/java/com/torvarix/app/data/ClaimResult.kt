/*
 * Wraps one kotlinx-serializable Boolean, claimed, encoded under the key claimed.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ClaimResult(val claimed: Boolean)
