package com.torvarix.app.ui

import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.HuntSubmissionRecord

/**
 * A hunt together with the submissions shown for deciding on it.
 */
data class HuntDecisionState(
    val hunt: HuntRecord,
    val submissions: List<HuntSubmissionRecord>,
)
