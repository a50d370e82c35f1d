/*
 * Holds the app's navigation route strings: plain screen names, patterns whose braced placeholders
 * mark arguments, and builder functions that fill those placeholders to make concrete routes. Each
 * builder has to produce the same shape as its pattern, or navigation will not resolve it.
 */
package com.torvarix.app.ui

import android.net.Uri

/**
 * Navigation route names, with builders for the parameterised routes.
 * The shared-list token is encoded so it stays inside its query position.
 */
internal object Routes {
    const val HOME = "home"
    const val STORE = "store"
    const val LIST = "list"
    const val MAP = "map"
    const val MAP_SETUP = "map_setup"
    const val MAP_CAPTURE = "map_capture"
    const val PROFILE = "profile"
    const val RUNNER_HOME = "runner"
    const val RUNNER_BATCH_DETAIL = "runner/batch/{batchId}"
    const val HUNTS = "hunts"
    const val HUNT_DETAIL = "hunt/{huntId}"
    const val SHARED_LIST = "shared-list?token={token}"
    const val ROUTE = "route"
    const val SURVEY_HISTORY = "survey_history"
    const val SIGHTING_DETAIL = "sighting/{sightingId}"
    const val MY_SIGHTINGS = "my_sightings"
    const val CAPTURE = "capture"
    const val CONFIRM = "confirm"
    const val UPLOAD = "upload"
    // Fulfillment flow: setup → orders list → order detail.
    const val FULFILLMENT_SETUP = "fulfillment_setup"
    const val FULFILLMENT_ORDERS = "fulfillment_orders"
    const val FULFILLMENT_ORDER_DETAIL = "fulfillment_order/{orderId}"

    /**
     * A Long's text is only digits and an optional minus sign, so ids go in unencoded; for
     * example, huntDetail(42) gives "hunt/42", which fits HUNT_DETAIL.
     */
    fun huntDetail(huntId: Long): String = "hunt/$huntId"
    fun sharedList(token: String): String = "shared-list?token=${Uri.encode(token)}"
    fun sightingDetail(sightingId: Long): String = "sighting/$sightingId"
    fun fulfillmentOrder(orderId: Long): String = "fulfillment_order/$orderId"
    fun runnerBatch(batchId: Long): String = "runner/batch/$batchId"
}
