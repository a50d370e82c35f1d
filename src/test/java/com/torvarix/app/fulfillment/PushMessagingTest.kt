/*
 * Plays the push service's side for TreasureMessagingService, which Robolectric builds. The
 * service is handed a new token or a RemoteMessage that carries only a notification id and an
 * event category. The tests then check either the device record on the local server or the
 * notifications posted through the NotificationManager shadow. Each test first grants permissions
 * and simulates a GPS fix at store 1. The service's work runs off the main thread, so results are
 * awaited with eventually, which idles the main looper between checks.
 */
package com.torvarix.app.fulfillment

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import com.torvarix.app.AppTestRule
import com.torvarix.app.MainActivity
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.CreateFulfillmentOrderRequest
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.FulfillmentItemPolicyDraft
import com.torvarix.app.data.FulfillmentQuoteRequest
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.ItemForm
import com.torvarix.app.data.ItemsApi
import com.torvarix.app.data.RunnerPresenceRequest
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.util.DeviceId
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The push service's part is played here: TreasureMessagingService is handed a new token and
 * RemoteMessages (firebase-messaging's own class) as FCM would hand them; everything behind it
 * runs against the local server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushMessagingTest {
    @get:Rule
    val rule = AppTestRule()
    private val app get() = rule.app
    private val workflow = WorkflowApi()
    private val fulfillment = FulfillmentApi()

    @Before
    fun deviceInTheStore() {
        // Granting notifications and fine location lets alerts be posted and the position be read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        // Store 1 of the seed: Torvarix Market Riverside.
        setPosition(39.7817, -89.6501)
    }

    @Test
    fun newTokenReachesTheDeviceRecord() {
        rule.signIn("ada")
        messaging().onNewToken("fcm-token-1")

        // Polls until the server's device record carries the new token. runCatching covers a
        // record that does not exist yet.
        val device = eventually { runCatching { deviceRecord() }.getOrNull()?.takeIf { it["push_token"] == "fcm-token-1" } }
        assertEquals("fcm", device["token_type"])
        assertEquals("android", device["platform"])
    }

    @Test
    fun huntAvailablePostsAnAlertThatOpensTheHunt() {
        val hunt = huntAnnouncedToSignedInHunter()
        // The push names only the server notification, and the service resolves the hunt from it.
        messaging().onMessageReceived(push(huntAvailableNotificationId(), "hunt_available"))

        // The alert's id is derived from the hunt id, so it is looked up with the same function.
        val alert = eventually { posted(HuntAlerts.notificationId(hunt.id)) }
        assertEquals("New Hunt at Torvarix Market Riverside", alert.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the intent wrapped in the PendingIntent that a tap fires, here a hunt
        // deep link into MainActivity.
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals("treasurehunter://hunts/${hunt.id}", tap.dataString)
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }

    @Test
    fun huntAvailableIsNotAlertedOnceTheHunterLeftTheStore() {
        val hunt = huntAnnouncedToSignedInHunter()
        // Moves the device out of the store before resolving, so resolveAndNotify returns false
        // and nothing is posted.
        setPosition(39.80, -89.70)
        val resolved = runBlocking { HuntAlerts.resolveAndNotify(app, token(), huntAvailableNotificationId()) }

        assertEquals(false, resolved)
        assertNull(posted(HuntAlerts.notificationId(hunt.id)))
    }

    @Test
    fun submissionToReviewPostsItsAlert() {
        rule.signIn("owner")
        val hunt = openHunt(token(), "Saffron")
        val hunter = LocalServer.token("hunter")
        val photo = File(app.cacheDir, "find.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val form = ItemForm("5012345000015", null, null, null, null, null, null, false, null, null, null, null, null, false)
        runBlocking {
            val sighting = ItemsApi().createItem(app.contentResolver, Uri.fromFile(photo), form, hunter)
            workflow.submitHuntSighting(hunter, hunt.id, sighting.id)
        }
        // The owner's server notification for the submission supplies the id that the push
        // carries.
        val notification = runBlocking { workflow.notifications(token()) }.single { it.eventType == "hunt_submission_received" }
        messaging().onMessageReceived(push(notification.id, "hunt_submission_received"))

        val alert = eventually { posted(HuntSubmissionAlerts.notificationId(hunt.id)) }
        assertEquals("A hunter found Saffron", alert.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun runnerAssignmentPostsItsAlert() {
        rule.signIn("runner")
        // The runner checks in at store 1 with capacity 1, so the paid order below can be batched
        // for them.
        runBlocking { fulfillment.updatePresence(token(), RunnerPresenceRequest("check_in", 1, capacity = 1)) }
        val shopper = LocalServer.token("shopper")
        runBlocking {
            val list = workflow.createList(shopper, 1)
            val entry = workflow.addEntry(shopper, list.id, "Whole Milk 1L", selectedProductId = 1)
            val items = listOf(FulfillmentItemPolicyDraft(entry.id, 1, "Whole Milk 1L"))
            val quote = fulfillment.quote(shopper, FulfillmentQuoteRequest(list.id, items = items))
            val order = fulfillment.createOrder(shopper, CreateFulfillmentOrderRequest(list.id, quote.id, quote.version, quote.quoteHash, items = items))
            fulfillment.commitmentCheckout(shopper, order.id, order.version)
            // Marks the order paid on the local server, which completes the checkout before the
            // push.
            LocalServer.payOrder(order.id)
        }
        messaging().onMessageReceived(push(1, "runner_assignment"))

        // The alert is keyed by the batch id read from the server, not by the id in the push.
        val batch = runBlocking { fulfillment.runnerBatches(token()) }.single()
        val alert = eventually { posted(RunnerAssignmentAlerts.notificationId(batch.id)) }
        assertEquals("treasurehunter://fulfillment/runner", shadowOf(alert.contentIntent).savedIntent.dataString)
    }

    @Test
    fun presenceServiceReportsThePositionWithAlertsOn() {
        rule.signIn("hunter")
        DeviceRegistrationManager(app).updateHuntNotificationPreference(true)
        HuntPresenceService.startIfEligible(app)
        val started = shadowOf(app).nextStartedService
        // Runs the service with the intent that startIfEligible started. The finally block
        // destroys it even when the wait times out.
        val service = Robolectric.buildService(HuntPresenceService::class.java, started).create().startCommand(0, 1)
        try {
            // Record values are strings, so the store id is compared as "1".
            eventually { runCatching { deviceRecord() }.getOrNull()?.takeIf { it["presence_store_id"] == "1" } }
        } finally {
            service.destroy()
        }
    }

    /** The signed-in user, alerts on and present in store 1, hears of a hunt another shopper opens there. */
    private fun huntAnnouncedToSignedInHunter(): HuntRecord {
        rule.signIn("hunter")
        val registration = DeviceRegistrationManager(app)
        registration.updateHuntNotificationPreference(true)
        DeviceRegistrationManager.recordPushToken(app, "fcm-token-2")
        runBlocking {
            registration.sync()
            // With alerts on and a push token synced, the presence refresh must report store 1, so
            // that the owner's hunt is announced to this device.
            assertEquals(1L, HuntPresenceReporter.refresh(app, token(), requireCurrent = false))
        }
        return openHunt(LocalServer.token("owner"), "Saffron")
    }

    private fun huntAvailableNotificationId(): Long =
        runBlocking { workflow.notifications(token()) }.single { it.eventType == "hunt_available" }.id

    private fun openHunt(owner: String, query: String): HuntRecord = runBlocking {
        val list = workflow.createList(owner, 1)
        workflow.createHunt(owner, list.id, workflow.addEntry(owner, list.id, query).id)
    }

    private fun messaging(): TreasureMessagingService =
        Robolectric.buildService(TreasureMessagingService::class.java).create().get()

    private fun push(notificationId: Long, category: String) = RemoteMessage(
        Bundle().apply {
            putString("notification_id", notificationId.toString())
            putString("event_category", category)
        },
    )

    private fun token(): String = SessionManager(app).getToken()!!

    private fun deviceRecord(): Map<String, String> =
        Json.parseToJsonElement(LocalServer.device(DeviceId.get(app))).jsonObject.mapValues { it.value.jsonPrimitive.content }

    private fun posted(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun setPosition(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            // The fix carries the current wall-clock and elapsed-realtime times.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** The app's push work runs off the main thread: wait for its result, letting the main looper run. */
    private fun <T : Any> eventually(check: () -> T?): T {
        // Gives a 15 s deadline. A non-null result ends the loop, and the precondition check
        // throws IllegalStateException "Timed out" once the deadline passes.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(50)
        }
    }
}
