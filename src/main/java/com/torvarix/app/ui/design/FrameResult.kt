package com.torvarix.app.ui.design

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Image may be null while bbox still holds values.
 */
internal data class FrameResult(val image: ImageBitmap?, val bbox: List<Int>)
