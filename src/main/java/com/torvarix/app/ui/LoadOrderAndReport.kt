/*
 * Loads one order; unless silent, sets busy around the call and reports the outcome.
 */
package com.torvarix.app.ui

internal suspend fun FulfillmentShopperViewModel.loadOrderAndReport(
    silent: Boolean,
    token: String,
    orderId: Long
) {
    if (!silent) busy = true
    val result = loadOrderNow(token, orderId)
    if (!silent) {
        // A failure without a message still reports fixed text; success yields null.
        val failure = result.exceptionOrNull()?.message
            ?: if (result.isFailure) "Could not load order" else null
        if (failure == null) clearError() else showError(failure)
        busy = false
    }
}
