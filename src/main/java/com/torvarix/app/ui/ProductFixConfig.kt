package com.torvarix.app.ui

import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord

/**
 * Inputs and callbacks for a product fix prompt.
 */
data class ProductFixConfig(
    val mode: ProductFixMode,
    val placementId: Long,
    val storeMap: StoreMapRecord? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val huntExpiresAt: String? = null,
    val onYes: () -> Unit = {},
    val onNotHere: () -> Unit = {},
    val onPin: (StoreMapPoint, String) -> Unit = { _, _ -> },
    // Optional; null when no wrong-item action is offered.
    val onWrongItem: (() -> Unit)? = null,
    val onMessageShown: () -> Unit = {},
)
