package com.torvarix.app.data.local

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import com.torvarix.app.BuildConfig
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.UserProfile
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

// TreasureHuntApp stops at Sentry's placeholder DSN, so the plain Application hosts this test.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopperOutboxSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun offlineCompletionIsKeptThenSyncsAndARefusedOneBecomesAnIssue() = runBlocking {
        // The device's part: WorkManager started as its startup initialiser starts it (Robolectric
        // leaves the process name unset, so it is named, or WorkManager runs nothing in this
        // process), and a validated network.
        if (!WorkManager.isInitialized()) {
            val configuration = Configuration.Builder().setDefaultProcessName(context.packageName).build()
            WorkManager.initialize(WorkManagerHost(context), configuration)
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        SessionManager(context).save("token-7", UserProfile(id = 7))
        val store = ShopperLocalStore(context)
        val entries = listOf(ShoppingListEntryRecord(11, "milk"), ShoppingListEntryRecord(12, "eggs"))
        store.replace(7, ShoppingListRecord(1, 3, "Weekly", "active", entries), null)

        // Nothing listens on the server port yet: the change stays local and pending.
        store.enqueueEntryCompletion(7, 1, 11, completed = true)
        assertEquals(WorkInfo.State.ENQUEUED, runOutbox().state)
        var local = store.observe(7).first()!!
        assertEquals(1, local.pendingSyncCount)
        assertEquals("pending", local.activeList!!.entries[0].completedAt)

        // The server knows entry 11 only, so it refuses the completion of entry 12.
        val completedOnServer = mutableMapOf<Long, String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.API_BASE_URL).port), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val entryId = Regex("/shopping-lists/1/entries/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toLong()
            val (status, body) = when {
                exchange.requestMethod == "PATCH" && entryId == 11L &&
                    exchange.requestHeaders.getFirst("Authorization") == "Bearer token-7" -> {
                    val completed = exchange.requestBody.readBytes().decodeToString().contains("true")
                    completedOnServer[11] = if (completed) "2026-03-01T10:00:00Z" else null
                    val at = completedOnServer[11]?.let { "\"$it\"" } ?: "null"
                    200 to """{"id":11,"query_text":"milk","completed_at":$at}"""
                }
                else -> 404 to """{"error":"Not found: $path"}"""
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val refused = store.enqueueEntryCompletion(7, 1, 12, completed = true)
            assertEquals(WorkInfo.State.SUCCEEDED, runOutbox().state)
            local = store.observe(7).first()!!
            assertEquals(mapOf(11L to "2026-03-01T10:00:00Z"), completedOnServer)
            assertEquals("2026-03-01T10:00:00Z", local.activeList!!.entries[0].completedAt)
            assertNull(local.activeList!!.entries[1].completedAt)
            assertEquals(0, local.pendingSyncCount)
            assertEquals(
                listOf(LocalSyncIssue(refused, false, "Not found: /shopping-lists/1/entries/12")),
                local.syncIssues,
            )
        } finally {
            server.stop(0)
        }
    }

    /**
     * The manifest's startup provider cannot start WorkManager here: Robolectric creates providers
     * only on demand, and the build packages src/main/res alone, so neither androidx.startup's
     * string nor WorkManager's own R.bool.workmanager_test_configuration can be read. This host
     * answers that one boolean as the library's resources do (false).
     */
    private class WorkManagerHost(base: Context) : ContextWrapper(base) {
        private val answering = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
            override fun getBoolean(id: Int) =
                if (id == androidx.work.R.bool.workmanager_test_configuration) false else super.getBoolean(id)
        }

        override fun getResources(): Resources = answering

        override fun getApplicationContext(): Context = this
    }

    /** Schedules the outbox drain the app's way and waits until that run has ended. */
    private fun runOutbox(): WorkInfo {
        ShopperSyncScheduler.enqueue(context, 7)
        val workManager = WorkManager.getInstance(context)
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfosForUniqueWork("shopper-outbox-7").get().single()
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) {
                return info
            }
            Thread.sleep(20)
        }
        error("The outbox work did not run")
    }
}
