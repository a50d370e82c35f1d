package com.torvarix.app.ui

import com.torvarix.app.data.StoreMapPoint

/**
 * Holds a single picked point; equality compares only that point.
 */
internal data class IndoorMapSelection(val point: StoreMapPoint)
