/*
 * Holds the result of a background update check as Compose state, so a screen recomposes when a
 * newer build is found and again when it is dismissed.
 */
package com.torvarix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.update.UpdateChecker
import com.torvarix.app.update.UpdateInfo
import kotlinx.coroutines.launch

/** Runs the update check once when created; [available] holds a newer build until dismissed. */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null until the check returns a build, and null again after dismiss(). Only this class writes
     * it.
     */
    var available by mutableStateOf<UpdateInfo?>(null)
        private set

    init {
        viewModelScope.launch { available = UpdateChecker(application).checkOncePerDay() }
    }

    fun dismiss() {
        available = null
    }
}
