/*
 * Sends one user's queued shopping mutations to the server, one claimed mutation at a time, and
 * records each server snapshot locally. drain first calls recoverInFlight, then loops: it claims
 * the next mutation, sends it with the token, and acknowledges it with the returned snapshot. A
 * mutation that fails is either rejected, so the loop moves on to the next one, or marked
 * retryable or auth-required, which stops the drain with a matching result.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ApiException
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.observability.Observability
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException

class ShopperOutboxSynchronizer(
    private val storage: ShopperOutboxStorage,
    private val remote: ShopperMutationRemote,
) {
    suspend fun drain(
        userId: Long,
        token: String,
        maximumMutations: Int = 100,
    ): ShopperOutboxSyncResult {
        storage.recoverInFlight(userId)
        // This caps the work done per call: with the default of 100, a queue that still has
        // entries after 100 passes ends as Retry.
        repeat(maximumMutations) {
            // A null claim means nothing is left for this user, so the drain ends as Complete.
            val mutation = storage.claimNext(userId) ?: return ShopperOutboxSyncResult.Complete
            try {
                val snapshot = remote.apply(token, mutation)
                storage.acknowledge(mutation, snapshot)
            } catch (error: LoginRequiredException) {
                storage.markAuthenticationRequired(mutation, error.message.orEmpty())
                // Stopping here keeps later mutations from being sent with the same rejected
                // token.
                return ShopperOutboxSyncResult.AuthenticationRequired
            } catch (error: ApiException) {
                val message = error.message ?: "Shopping progress could not sync."
                // A retryable error stops the drain and leaves the remaining mutations queued,
                // while a non-retryable one rejects only this mutation and the loop continues.
                if (error.isRetryable()) {
                    storage.markRetryable(mutation, message)
                    return ShopperOutboxSyncResult.Retry
                }
                Observability.report(error, "shopper-outbox.rejected")
                storage.reject(mutation, message)
            } catch (error: SerializationException) {
                Observability.report(error, "shopper-outbox.response-unparseable", true)
                storage.reject(
                    mutation,
                    "The server returned an invalid shopping response. Refresh and try again.",
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Observability.report(error, "shopper-outbox.unclassified")
                storage.markRetryable(mutation, error.message ?: "Shopping progress could not sync.")
                return ShopperOutboxSyncResult.Retry
            }
        }
        // Reached only when the cap ran out before an empty claim.
        return ShopperOutboxSyncResult.Retry
    }
}
