/*
 * Holds one edge of a store map as two string endpoints, from and to.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization generate the serializer that encodes and decodes both fields.
 */
@Serializable
data class StoreMapEdge(
    val from: String,
    val to: String,
)
