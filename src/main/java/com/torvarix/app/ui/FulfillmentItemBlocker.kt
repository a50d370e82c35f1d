/*
 * Lists two blocker kinds, each pairing a constant with a text label.
 */
package com.torvarix.app.ui

enum class FulfillmentItemBlocker(val label: String) {
    ExactProduct(label = "exact product"),
    Replacement(label = "approved replacement"),
}
