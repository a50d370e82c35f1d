/*
 * Three outcomes of an outbox sync: complete, retry, or authentication required.
 */
package com.torvarix.app.data.local

enum class ShopperOutboxSyncResult {
    Complete,
    Retry,
    AuthenticationRequired,
}
