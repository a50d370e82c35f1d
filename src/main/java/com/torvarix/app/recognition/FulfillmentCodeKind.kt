/*
 * Chooses the acceptance rule FulfillmentCodeFrameAnalyzer applies to decoded values.
 */
package com.torvarix.app.recognition

enum class FulfillmentCodeKind {
    PRODUCT_GTIN,
    OPAQUE,
}
