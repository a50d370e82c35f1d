package com.torvarix.app.util

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.tasks.await

/** Suspends until the task completes; cancelling the caller stops the wait. */
suspend fun <T> Task<T>.awaitResult(): T = await()
