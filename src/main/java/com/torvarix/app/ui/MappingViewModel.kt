package com.torvarix.app.ui

import com.torvarix.app.data.ApiException

fun evidenceFailureAction(error: ApiException): EvidenceFailureAction {
    // Any status other than 401, 403 or 409 falls through to offering the fallback.
    return when (error.status) {
        401, 403 -> EvidenceFailureAction.SIGN_IN
        409 -> EvidenceFailureAction.CONFLICT
        else -> EvidenceFailureAction.OFFER_FALLBACK
    }
}
