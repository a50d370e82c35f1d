/*
 * Serializable map node with an id, x/y position, kind and optional label.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreMapNode(
    val id: String,
    val x: Double,
    val y: Double,
    val kind: String,
    val label: String = ""
)
