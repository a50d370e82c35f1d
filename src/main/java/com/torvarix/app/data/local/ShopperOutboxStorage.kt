/*
 * Suspending outbox persistence, scoped by user id or by one mutation: recover in-flight rows,
 * claim the next row (possibly null), then settle it by acknowledging it, marking it retryable,
 * rejecting it or flagging that authentication is required.
 */
package com.torvarix.app.data.local

interface ShopperOutboxStorage {
    suspend fun recoverInFlight(userId: Long)
    suspend fun claimNext(userId: Long): ShopperMutationEntity?
    suspend fun acknowledge(
        mutation: ShopperMutationEntity,
        response: ShopperMutationRemoteResponse,
    )
    suspend fun markRetryable(mutation: ShopperMutationEntity, error: String)
    suspend fun reject(mutation: ShopperMutationEntity, error: String)
    suspend fun markAuthenticationRequired(mutation: ShopperMutationEntity, error: String)
    suspend fun markAllAuthenticationRequired(userId: Long, error: String)
}
