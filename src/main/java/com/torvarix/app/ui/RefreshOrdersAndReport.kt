/*
 * Fetches orders, stores them, swaps activeOrder for its fresh copy, and unless silent toggles
 * busy and reports the outcome.
 */
package com.torvarix.app.ui

internal suspend fun FulfillmentShopperViewModel.refreshOrdersAndReport(
    silent: Boolean,
    token: String
) {
    if (!silent) busy = true
    val result = runCatching {
        val fresh = api.orders(token)
        orders = fresh
        // An active order missing from the fetched list keeps its old value.
        activeOrder?.let { current ->
            fresh.firstOrNull { it.id == current.id }?.let { activeOrder = it }
        }
        Unit
    }
    if (!silent) {
        val failure = result.exceptionOrNull()?.message
            ?: if (result.isFailure) "Could not load fulfillment orders" else null
        if (failure == null) clearError() else showError(failure)
        busy = false
    }
}
