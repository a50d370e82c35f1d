package com.torvarix.app.data.local

/** Locally cached shopping list and route snapshot for one user. */
data class ShopperSnapshotEntity(
    val userId: Long,
    val activeListJson: String?,
    val routeJson: String?,
    val updatedAtMs: Long,
)
