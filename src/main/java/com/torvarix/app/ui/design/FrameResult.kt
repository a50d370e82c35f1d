package com.torvarix.app.ui.design

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Private to this file; image may be null while bbox still holds values.
 */
private data class FrameResult(val image: ImageBitmap?, val bbox: List<Int>)
