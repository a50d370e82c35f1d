/*
 * Unit tests for acceptedSharedListToken, with no Android runtime involved. The function takes a
 * link's scheme, host, path and token. It returns the token for an accepted shared-list link and
 * null for anything else.
 */
package com.torvarix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SharedListLinkTest {
    private val token = "a".repeat(32)

    @Test
    fun acceptsTheHttpsAndTheCustomSchemeLinks() {
        assertEquals(token, acceptedSharedListToken("https", "app-links.example", "/shared-list", token))
        // The custom scheme carries the route in the host, so a null path and "/" are both
        // accepted. The spaces around the token are trimmed before it is returned.
        assertEquals(token, acceptedSharedListToken("treasurehunter", "shared-list", null, " $token "))
        assertEquals(token, acceptedSharedListToken("treasurehunter", "shared-list", "/", token))
    }

    @Test
    fun refusesOtherHostsPathsAndMalformedTokens() {
        assertNull(acceptedSharedListToken("https", "elsewhere.example", "/shared-list", token))
        assertNull(acceptedSharedListToken("treasurehunter", "shared-list", "/other", token))
        // A token shorter than the 32-character one above is refused even when the host and path
        // match.
        assertNull(acceptedSharedListToken("https", "app-links.example", "/shared-list", "short"))
        assertNull(acceptedSharedListToken("https", "app-links.example", "/shared-list", null))
    }
}
