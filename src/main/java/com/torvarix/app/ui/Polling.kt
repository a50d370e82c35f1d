package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Exponential backoff delay for a given number of consecutive refresh
 * failures: the base interval doubles per failure, capped at
 * [maximumDelayMillis] (five minutes by default).
 */
internal fun pollingDelayMillis(
  baseDelayMillis: Long,
  consecutiveFailures: Int,
  maximumDelayMillis: Long = 5 * 60 * 1_000L,
): Long {
  // A base above the cap is clamped first, so even zero failures never exceed the cap. Negative
  // failure counts act as zero.
  var delay = baseDelayMillis.coerceAtMost(maximumDelayMillis)
  repeat(consecutiveFailures.coerceAtLeast(0)) {
    // Once at the cap, further failures cannot change the result, so return early.
    if (delay >= maximumDelayMillis) return maximumDelayMillis
    // Example: base 10_000 with 3 failures gives 80_000; with 5 failures, 320_000 is capped to
    // 300_000.
    delay = (delay * 2).coerceAtMost(maximumDelayMillis)
  }
  return delay
}

/**
 * Runs [onStart] whenever the composition is alive AND the host lifecycle
 * reaches at least STARTED, and [onStop] when the lifecycle stops or the
 * composition is left. Each callback fires at most once per transition.
 */
@Composable
fun LifecyclePolling(
  ownerKey: Any,
  onStart: () -> Unit,
  onStop: () -> Unit,
) {
  val owner = LocalLifecycleOwner.current
  DisposableEffect(owner, ownerKey) {
    // A change of owner or ownerKey disposes this effect, stopping it, before a new one starts.
    var running = false
    fun start() {
      if (running) return
      running = true
      onStart()
    }
    fun stop() {
      if (!running) return
      running = false
      onStop()
    }
    val observer =
      LifecycleEventObserver { _, event ->
        when (event) {
          Lifecycle.Event.ON_START -> start()
          Lifecycle.Event.ON_STOP -> stop()
          else -> Unit
        }
      }
    owner.lifecycle.addObserver(observer)
    // The running flag keeps this and any ON_START replayed by addObserver to one onStart.
    if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) start()
    onDispose {
      owner.lifecycle.removeObserver(observer)
      // Leaving the composition while started still calls onStop.
      stop()
    }
  }
}
