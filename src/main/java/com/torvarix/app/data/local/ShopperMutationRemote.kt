/*
 * Sends one queued mutation with a token to the server, reporting failure as ApiException.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ApiException

interface ShopperMutationRemote {
    @Throws(ApiException::class)
    suspend fun apply(
        token: String,
        mutation: ShopperMutationEntity,
    ): ShopperMutationRemoteResponse
}
