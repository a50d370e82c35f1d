/*
 * Pairs a shopping-list item name with its product name for labelling route stops.
 */
package com.torvarix.app.ui

data class RouteMapStopLabel(
    val shoppingItemName: String,
    val productName: String,
)
