package com.torvarix.app.data.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.torvarix.app.AppTestRule
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.AuthApi
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ShopperOutboxSyncTest {
    @get:Rule val rule = AppTestRule()
    private val context: Context get() = rule.app
    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun offlineCompletionIsKeptThenSyncsAndARefusedOneBecomesAnIssue() = runBlocking {
        rule.signIn("shopper")
        val token = SessionManager(context).getToken()!!
        val userId = SessionManager(context).currentUser()!!.id
        val api = WorkflowApi()
        val listId = api.createList(token, storeId = 1, name = "Weekly").id
        val milk = api.addEntry(token, listId, "milk")
        val eggs = api.addEntry(token, listId, "eggs")
        val store = freshStore(userId)
        store.replace(userId, api.list(token, listId), null)
        // Another device of the shopper deletes eggs, so the server will refuse completing them.
        api.deleteEntry(token, listId, eggs.id)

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
        assertNull(api.list(token, listId).entries.single().completedAt)

        // The network comes back (validated, as Android reports it) and the queued drain runs.
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, validated) }
        var info = outboxWork(userId)
        repeat(1500) {
            if (info.state.isFinished) return@repeat
            Thread.sleep(20)
            info = outboxWork(userId)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)

        val completedOnServer = api.list(token, listId).entries.single().completedAt
        assertNotNull(completedOnServer)
        local = store.observe(userId).first()!!
        assertEquals(completedOnServer, local.activeList!!.entries.single { it.id == milk.id }.completedAt)
        assertNull(local.activeList!!.entries.single { it.id == eggs.id }.completedAt)
        assertEquals(0, local.pendingSyncCount)
        assertEquals(listOf(LocalSyncIssue(refused, false, "Entry not found")), local.syncIssues)
    }

    @Test
    fun anExpiredSessionParksTheChangeForSignInWithoutLosingIt() = runBlocking {
        rule.signIn("shopper")
        val token = SessionManager(context).getToken()!!
        val userId = SessionManager(context).currentUser()!!.id
        val api = WorkflowApi()
        val listId = api.createList(token, storeId = 1, name = "Weekly").id
        val bread = api.addEntry(token, listId, "bread")
        val store = freshStore(userId)
        store.replace(userId, api.list(token, listId), null)
        AuthApi().logout(token)
        store.enqueueEntryCompletion(userId, listId, bread.id, completed = true)
        val sync = ShopperOutboxSynchronizer(store, WorkflowShopperMutationRemote())

        assertEquals(ShopperOutboxSyncResult.AuthenticationRequired, sync.drain(userId, token))
        val parked = store.observe(userId).first()!!
        assertEquals(1, parked.pendingSyncCount)
        assertEquals("pending", parked.activeList!!.entries.single().completedAt)
        assertTrue(parked.syncIssues.single().authenticationRequired)

        // Signed in again, the app resumes the parked change (as TreasureHuntApp does) and drains.
        val again = AuthApi().login("shopper", "treasure")
        store.resumeAuthenticationRequired(userId)
        assertEquals(ShopperOutboxSyncResult.Complete, sync.drain(userId, again.token))
        assertNotNull(api.list(again.token, listId).entries.single().completedAt)
        assertEquals(emptyList<LocalSyncIssue>(), store.observe(userId).first()!!.syncIssues)
    }

    /** The database outlives a test's Application and the server's ids restart with its seed. */
    private suspend fun freshStore(userId: Long) = ShopperLocalStore(context).apply { clearUser(userId) }

    private fun outboxWork(userId: Long): WorkInfo {
        shadowOf(Looper.getMainLooper()).idle()
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("shopper-outbox-$userId").get().single()
    }
}
