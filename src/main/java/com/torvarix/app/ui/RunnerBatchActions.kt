package com.torvarix.app.ui

/** Which actions are available for a runner batch. */
internal data class RunnerBatchActions(
    val canAccept: Boolean,
    val canStart: Boolean,
    val canPick: Boolean,
    val canFinish: Boolean,
    val canHandoff: Boolean,
)
