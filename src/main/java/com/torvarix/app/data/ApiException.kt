package com.torvarix.app.data

/** Carries an error message with an optional error code and HTTP status. */
open class ApiException(message: String, val code: String? = null, val status: Int? = null) : Exception(message)
