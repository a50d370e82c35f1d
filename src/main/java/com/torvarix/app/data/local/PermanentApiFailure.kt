/*
 * Classifies any 4xx status except 408, 425 and 429 as permanent.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ApiException

internal fun ApiException.isPermanentRouteInputFailure(): Boolean {
    return status in 400..499 && status !in setOf(408, 425, 429)
}
