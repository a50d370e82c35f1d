package com.torvarix.app.data.local

import com.torvarix.app.data.ApiException

// No status (network failure), timeouts, too-early, throttling and server errors are worth retrying.
internal fun ApiException.isRetryable(): Boolean =
    when (status) {
        // Any other status below 500, such as 404, is not retried.
        null, 408, 425, 429 -> true
        else -> (status ?: 0) >= 500
    }
