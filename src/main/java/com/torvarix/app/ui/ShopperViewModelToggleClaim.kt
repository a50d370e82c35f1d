package com.torvarix.app.ui

import com.torvarix.app.data.HuntRecord

internal suspend fun ShopperViewModel.runToggleClaim(
    hunt: HuntRecord,
    token: String,
    previous: List<HuntRecord>,
    previousDetail: HuntRecord?
) {
    try {
        if (hunt.claimedByMe) api.unclaimHunt(token, hunt.id) else api.claimHunt(token, hunt.id)
        huntsError = null
    } catch (error: Exception) {
        // Rolls back to the snapshots passed in, so a failed call leaves no half-applied claim
        // state.
        hunts = previous
        selectedHunt = previousDetail
        huntsError = error.message ?: "Couldn't update this hunt."
    } finally {
        // Cleared on success and failure alike, so the busy marker never sticks.
        claimingHuntId = null
    }
}
