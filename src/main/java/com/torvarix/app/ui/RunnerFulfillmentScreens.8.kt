package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.torvarix.app.data.PickBatchItemRecord
import java.time.Instant
import kotlinx.coroutines.delay

@Composable
private fun RunnerPolling(model: RunnerFulfillmentViewModel) {
    // Both references are remembered per model, so recomposition reuses them and they are only
    // rebuilt when the model changes.
    LifecyclePolling(
        model,
        remember(model) { model::beginPolling },
        remember(model) { model::endPolling },
    )
}

/** Current time, refreshed once a second while composed. */
@Composable
private fun rememberCurrentInstant(): Instant {
    val value = remember { mutableStateOf(Instant.now()) }
    // Keyed on Unit, the loop starts once on entering composition and is cancelled on leaving it,
    // which is what ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            value.value = Instant.now()
        }
    }
    // Reading the state here makes callers recompose on every one-second tick.
    return value.value
}

private fun setHomeLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setHomePair(state: MutableState<Pair<Long, Int>?>, value: Pair<Long, Int>?) {
    state.value = value
}

private fun setBatchItemFirst(state: MutableState<PickBatchItemRecord?>, value: PickBatchItemRecord?) {
    state.value = value
}

private fun setBatchItemSecond(state: MutableState<PickBatchItemRecord?>, value: PickBatchItemRecord?) {
    state.value = value
}

private fun setBatchLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setBatchText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBatchTextSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScanTextFirst(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScanTextSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setScanTextThird(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUnavailableText(state: MutableState<String>, value: String) {
    state.value = value
}
