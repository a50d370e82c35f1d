/*
 * Hashes a string with SHA-256 and returns 64 lowercase hex characters.
 */
package com.torvarix.app.fulfillment

import java.security.MessageDigest

fun commandFingerprint(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
