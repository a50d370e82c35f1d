/*
 * Holds five boolean flags, one per shopper order action, marking which are allowed.
 */
package com.torvarix.app.ui

data class ShopperOrderActions(
    val canPayCommitmentFee: Boolean,
    val canConfirmManifest: Boolean,
    val canRejectManifest: Boolean,
    val canRequestHandoff: Boolean,
    val canCancel: Boolean,
)
