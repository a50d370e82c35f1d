/*
 * Applies a decision on one hunt submission to local state: the decided record replaces its old
 * copy, and an acceptance marks the hunt found with that submission.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.HuntSubmissionRecord

data class HuntDecisionState(
    val hunt: HuntRecord,
    val submissions: List<HuntSubmissionRecord>,
)

internal fun applyHuntDecision(
    hunt: HuntRecord,
    submissions: List<HuntSubmissionRecord>,
    decidedSubmission: HuntSubmissionRecord,
): HuntDecisionState {
    val acceptedWinner = decidedSubmission.status == "accepted"
    return HuntDecisionState(
        hunt = if (acceptedWinner) {
            hunt.copy(
                status = "found",
                acceptedSubmissionId = decidedSubmission.id,
            )
        } else {
            hunt
        },
        submissions = submissions.map { record ->
            when {
                record.id == decidedSubmission.id -> decidedSubmission
                /**
                 * Only an acceptance closes out the other pending submissions; any other decision
                 * leaves them unchanged.
                 */
                acceptedWinner && record.status == "pending" -> record.copy(status = "not_selected")
                else -> record
            }
        },
    )
}
