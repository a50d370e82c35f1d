package com.torvarix.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.AuthApi
import com.torvarix.app.data.local.ShopperDatabase
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/**
 * What every job test starts from: the local server with its seed, the Compose rule's host
 * activity registered (it is no part of the app's manifest), and the default view model factory
 * forgotten (it keeps the first test's Application in a static). Robolectric's "credential" system
 * service answers nothing, so it is marked absent: Credential Manager then takes the Google Play
 * services provider (the Google sign-in stand-in in stubs/android), as on a device without it.
 */
class AppTestRule : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            LocalServer.start()
            LocalServer.reset()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }
                .set(null, null)
            startWorkManager()
            // The local store's database lives in a static; each test starts from a new one.
            ShopperDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
                (field.get(null) as ShopperDatabase?)?.close()
                field.set(null, null)
            }
            base.evaluate()
        }
    }

    /**
     * The host's part at process start: the package manager names the default process (Robolectric
     * leaves it unset, and WorkManager runs nothing outside the default process), and the manifest's
     * startup provider starts WorkManager. Each test is a new process, so the last one's goes.
     */
    private fun startWorkManager() {
        app.applicationInfo.processName = app.packageName
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /** Signs [username] in through the app's own AuthApi and keeps the session as the app does. */
    fun signIn(username: String, password: String = "treasure") {
        LocalServer.token(username, password)
        val result = runBlocking { AuthApi().login(username, password) }
        SessionManager(app).save(result.token, result.user)
    }

    /** A validated network, as Android reports it, callbacks told, so the outbox drain runs. */
    fun online() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, validated) }
    }
}
