package com.torvarix.app.ui

import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.HuntSubmissionRecord
import kotlinx.coroutines.launch

fun ShopperViewModel.decideHuntSubmission(
    token: String,
    hunt: HuntRecord,
    submission: HuntSubmissionRecord,
    accept: Boolean,
    reason: String? = null
) {
    setHuntActionBusy(true)
    scope.launch {
        try {
            val decisionResult: HuntSubmissionRecord = if (accept) {
                api.acceptHuntSubmission(
                    token = token,
                    huntId = hunt.id,
                    submissionId = submission.id)
            } else {
                api.rejectHuntSubmission(
                    token = token,
                    huntId = hunt.id,
                    submissionId = submission.id,
                    reason = reason)
            }
            setHuntActionMessage(
                if (accept) {
                    "${submission.productName} accepted. Your list now uses this product."
                } else {
                    "${submission.productName} rejected."
                }
            )
            // The returned submission is merged into the current hunt and submission list, and
            // both fields are replaced from that one result.
            val nextState: HuntDecisionState = applyHuntDecision(
                hunt = hunt,
                submissions = huntSubmissions,
                decision = decisionResult)
            selectedHunt = nextState.hunt
            huntSubmissions = nextState.submissions
            openHunt(hunt.id)
            // Copied to a local so the null check keeps its smart cast across the suspend calls
            // below.
            val activeList = activeList
            if (activeList != null) {
                // Reload the active list so it picks up the decided product, then refresh its matches
                persistList(api.list(token, activeList.id))
                loadMatches(token, activeList.id)
            }
            refreshCommunityHunts()
        } catch (exception: Exception) {
            // Any failure lands here, including the list reload after a decision succeeded; the
            // busy flag still clears in finally.
            setHuntDetailError(exception.message ?: "Could not update this submission.")
        } finally {
            setHuntActionBusy(false)
        }
    }
}
