package com.torvarix.app.fulfillment

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

/**
 * Cancels each child but leaves the Job itself active; without a Job, does nothing.
 */
internal fun CoroutineContext.cancelChildrenCompat() {
    val job = this[Job] ?: return
    for (child in job.children) {
        child.cancel()
    }
}
