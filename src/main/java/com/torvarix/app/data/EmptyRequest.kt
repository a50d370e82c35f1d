package com.torvarix.app.data

import kotlinx.serialization.Serializable

/**
 * Has no fields, so it encodes as an empty object; visible only within this file.
 */
@Serializable
private data object EmptyRequest
