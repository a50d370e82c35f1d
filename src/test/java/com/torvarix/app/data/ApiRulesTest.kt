/*
 * Exercises the error and retry handling of WorkflowApi, AuthApi and FulfillmentApi against a JDK
 * HttpServer on a loopback port. Each test queues replies, each a status and a body, in the order
 * its requests will arrive. The handler pops one reply per request and records that request's
 * Idempotency-Key header. failure runs a call and casts whatever it threw to ApiException, so a
 * call that succeeds or throws another type makes the test fail.
 */
package com.torvarix.app.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The wire rules every client rests on, against a loopback server that answers from a script.
 * Under Robolectric like the other tests: OkHttp outside the sandbox spoils android.os.Build for
 * the Robolectric tests that run after it in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiRulesTest {
    /**
     * Replies are used first in, first out. A request that arrives with the queue empty makes
     * removeFirst throw inside the handler.
     */
    private val replies = ArrayDeque<Pair<Int, String>>()
    /**
     * Holds one entry per request received, and the entry is null when the header was absent.
     */
    private val keys = mutableListOf<String?>()
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String

    @Before
    fun start() {
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // baseUrl.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            keys += exchange.requestHeaders.getFirst("Idempotency-Key")
            val (status, body) = replies.removeFirst()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    private fun failure(block: suspend () -> Unit): ApiException =
        runBlocking { runCatching { block() }.exceptionOrNull() as ApiException }

    @Test
    fun onlyA401WithCodeLoginRequiredEndsTheSession() {
        val api = WorkflowApi(baseUrl)
        // A 401 ends the session only when its code is login_required. A 401 with any other code
        // keeps the server's message and code as a plain ApiException.
        replies += 401 to """{"error":"Sign in again","code":"login_required"}"""
        assertTrue(failure { api.list("t", 1) } is LoginRequiredException)

        replies += 401 to """{"error":"Not your list","code":"forbidden"}"""
        val other = failure { api.list("t", 1) }
        assertFalse(other is LoginRequiredException)
        assertEquals("Not your list", other.message)
        assertEquals("forbidden", other.code)

        replies += 502 to "<html>Bad gateway</html>"
        // A body that is not JSON leaves only the status to form the message.
        assertEquals("HTTP 502", failure { api.list("t", 1) }.message)

        // The profile check treats any 401 as an expired token; a wrong password is just a message.
        val auth = AuthApi(baseUrl)
        replies += 401 to """{"error":"Token revoked"}"""
        assertTrue(failure { auth.me("t") } is LoginRequiredException)
        replies += 401 to """{"error":"Wrong username or password"}"""
        assertEquals("Wrong username or password", failure { auth.login("ann", "pw") }.message)
    }

    @Test
    fun aConflictKeepsItsStatusAndCode() {
        // This error nests its code and message in an object, unlike the flat form above, and both
        // are read into the exception.
        replies += 409 to """{"error":{"code":"version_conflict","message":"The order changed"}}"""
        val conflict = failure { FulfillmentApi(baseUrl).cancelOrder("t", 9, 2, "cancel-9") }
        assertEquals(409, conflict.status)
        assertEquals("version_conflict", conflict.code)
        assertEquals("The order changed", conflict.message)
    }

    @Test
    fun aRetrySendsTheSameIdempotencyKeyAgain() = runBlocking {
        val api = WorkflowApi(baseUrl)
        replies += 503 to """{"error":"Try again"}"""
        replies += 200 to """{"id":5,"query_text":"Milk","completed_at":"2025-01-01T10:00:00Z"}"""
        // The first attempt fails with 503, and the repeat passes the same key. The server saw
        // that key on both requests, so the key comes from the caller rather than being made per
        // request.
        assertEquals(503, failure { api.setEntryCompleted("t", 1, 5, true, "mutation-5") }.status)
        val entry = api.setEntryCompleted("t", 1, 5, true, "mutation-5")
        assertEquals(listOf("mutation-5", "mutation-5"), keys)
        assertEquals("2025-01-01T10:00:00Z", entry.completedAt)
    }
}
