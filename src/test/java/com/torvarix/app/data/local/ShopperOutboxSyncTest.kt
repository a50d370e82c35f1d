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
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.AuthApi
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun offlineCompletionIsKeptThenSyncsAndARefusedOneBecomesAnIssue() = runBlocking {
        LocalServer.start()
        // WorkManager started as its startup initialiser starts it (Robolectric leaves the process
        // name unset, so it is named, or WorkManager runs nothing in this process).
        if (!WorkManager.isInitialized()) {
            val configuration = Configuration.Builder().setDefaultProcessName(context.packageName).build()
            WorkManager.initialize(WorkManagerHost(context), configuration)
        }
        val session = AuthApi().register("outbox-shopper", "treasure")
        SessionManager(context).save(session.token, session.user)
        val userId = session.user.id
        val api = WorkflowApi()
        val listId = api.createList(session.token, storeId = 1, name = "Weekly").id
        val milk = api.addEntry(session.token, listId, "milk")
        val eggs = api.addEntry(session.token, listId, "eggs")
        val store = ShopperLocalStore(context)
        store.replace(userId, api.list(session.token, listId), null)
        // Another device of the shopper deletes eggs, so the server will refuse completing them.
        api.deleteEntry(session.token, listId, eggs.id)

        // The device is offline: both changes stay local and pending, the drain waits.
        val online = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        store.enqueueEntryCompletion(userId, listId, milk.id, completed = true)
        val refused = store.enqueueEntryCompletion(userId, listId, eggs.id, completed = true)
        ShopperSyncScheduler.enqueue(context, userId)
        assertEquals(WorkInfo.State.ENQUEUED, outboxWork(userId).state)
        var local = store.observe(userId).first()!!
        assertEquals(2, local.pendingSyncCount)
        assertEquals("pending", local.activeList!!.entries.single { it.id == milk.id }.completedAt)
        assertNull(api.list(session.token, listId).entries.single().completedAt)

        // The network comes back (validated, as Android reports it) and the queued drain runs.
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, validated) }
        var info = outboxWork(userId)
        repeat(500) {
            if (info.state.isFinished) return@repeat
            Thread.sleep(20)
            info = outboxWork(userId)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)

        val completedOnServer = api.list(session.token, listId).entries.single().completedAt
        assertNotNull(completedOnServer)
        local = store.observe(userId).first()!!
        assertEquals(completedOnServer, local.activeList!!.entries.single { it.id == milk.id }.completedAt)
        assertNull(local.activeList!!.entries.single { it.id == eggs.id }.completedAt)
        assertEquals(0, local.pendingSyncCount)
        assertEquals(listOf(LocalSyncIssue(refused, false, "Entry not found")), local.syncIssues)
    }

    private fun outboxWork(userId: Long): WorkInfo {
        shadowOf(Looper.getMainLooper()).idle()
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("shopper-outbox-$userId").get().single()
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
}
