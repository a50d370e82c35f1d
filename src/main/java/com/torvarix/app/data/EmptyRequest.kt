package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Has no fields, so it encodes as an empty object.
 */
@Serializable
internal data object EmptyRequest
