package com.torvarix.app.ui.design

import androidx.compose.runtime.ProduceStateScope

/**
 * Loads the frame for [frameUrl] into the produced state. A blank URL yields an empty result
 * carrying [bbox].
 */
internal class FrameLoader(private val frameUrl: String, private val bbox: List<Int>) {
    suspend operator fun invoke(scope: ProduceStateScope<FrameResult>) {
        // Until load returns, the produced state keeps whatever initial value the caller supplied.
        scope.value = RemoteFrames.load(frameUrl, bbox)
    }
}
