/*
 * Hosts the app's Compose UI and routes shared-list deep links into it. A token parsed from the
 * launch or newest intent is held in Compose state and passed to the nav host, which calls back
 * once it has handled it; the activity then clears both the state and the intent's data. The token
 * survives recreation through the saved-state bundle. Once a user is signed in, the activity syncs
 * device registration and may start the presence service, and an update banner overlays the screen
 * whenever the update view model holds a manifest.
 */
package com.torvarix.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.fulfillment.DeviceRegistrationManager
import com.torvarix.app.fulfillment.HuntPresenceService
import com.torvarix.app.ui.AppNavHost
import com.torvarix.app.ui.CaptureViewModel
import com.torvarix.app.ui.FulfillmentShopperViewModel
import com.torvarix.app.ui.MappingViewModel
import com.torvarix.app.ui.RunnerFulfillmentViewModel
import com.torvarix.app.ui.ShopperViewModel
import com.torvarix.app.ui.UpdateBanner
import com.torvarix.app.ui.UpdateViewModel
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureTheme

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so the nav host recomposes when a new link arrives; the private
     * setter keeps writes inside this class.
     */
    internal var incomingSharedListToken by mutableStateOf<String?>(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved key wins even when its value is null, so a link consumed before recreation is
        // not parsed from the intent again.
        incomingSharedListToken = if (savedInstanceState != null && savedInstanceState.containsKey(SavedStateKey)) {
            savedInstanceState.getString(SavedStateKey)
        } else {
            sharedListToken(intent)
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.rgb(0xF4, 0xF4, 0xF2),
                darkScrim = Color.rgb(0xF4, 0xF4, 0xF2),
            ),
        )
        setContent {
            TreasureTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = TreasureColors.cream) {
                    val captureViewModel: CaptureViewModel = viewModel()
                    val mappingViewModel: MappingViewModel = viewModel()
                    val authViewModel: AuthViewModel = viewModel()
                    val shopperViewModel: ShopperViewModel = viewModel()
                    val fulfillmentShopperViewModel: FulfillmentShopperViewModel = viewModel()
                    val runnerFulfillmentViewModel: RunnerFulfillmentViewModel = viewModel()
                    val updateViewModel: UpdateViewModel = viewModel()
                    val context = LocalContext.current
                    // Keyed on the user id, so the effect reruns when a different user signs in
                    // and returns early when signed out.
                    LaunchedEffect(authViewModel.user?.id) {
                        if (authViewModel.user == null) return@LaunchedEffect
                        // A failing registration sync is swallowed here so that the
                        // presence-service start below still runs.
                        runCatching { DeviceRegistrationManager(context).sync() }
                        HuntPresenceService.startIfEligible(context)
                    }
                    Box(modifier = Modifier) {
                        AppNavHost(
                            captureVM = captureViewModel,
                            mappingVM = mappingViewModel,
                            authVM = authViewModel,
                            shopperVM = shopperViewModel,
                            fulfillmentShopperVM = fulfillmentShopperViewModel,
                            runnerVM = runnerFulfillmentViewModel,
                            incomingSharedListToken = incomingSharedListToken,
                            onSharedListConsumed = ::consumeSharedListIntent,
                        )
                        // Drawn after the nav host inside the Box, so the banner sits on top of
                        // it, pinned to the top center below the status bar.
                        updateViewModel.available?.let { manifest ->
                            UpdateBanner(
                                manifest = manifest,
                                onDismiss = updateViewModel::dismiss,
                                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding(),
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets consumeSharedListIntent later clear the data of this
        // newest intent rather than the launch one.
        setIntent(intent)
        incomingSharedListToken = sharedListToken(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null token is still written, so the key exists and onCreate will not fall back to the
        // intent.
        outState.putString(SavedStateKey, incomingSharedListToken)
        super.onSaveInstanceState(outState)
    }

    private fun consumeSharedListIntent() {
        incomingSharedListToken = null
        // Drop the shared-list link from the intent so it isn't handled again.
        if (sharedListToken(intent) != null) {
            intent.data = null
        }
    }

    private companion object {
        const val SavedStateKey = "incoming_shared_list_token"
    }
}

/**
 * Accepts 32 to 128 characters drawn only from ASCII letters, digits, underscore and hyphen,
 * anchored at both ends.
 */
private val SharedListTokenPattern = Regex("^[A-Za-z0-9_-]{32,128}$")

internal fun sharedListToken(intent: Intent?): String? = intent?.data?.let { uri ->
    acceptedSharedListToken(
        scheme = uri.scheme,
        host = uri.host,
        path = uri.path,
        token = uri.getQueryParameter("token"),
    )
}

/**
 * Returns the trimmed token only when the link is a recognized shared-list form and the token
 * matches the pattern; otherwise it returns null.
 */
fun acceptedSharedListToken(scheme: String?, host: String?, path: String?, token: String?): String? {
    val httpsLink = scheme.equals("https", ignoreCase = true) &&
        host.equals("app-links.example", ignoreCase = true) &&
        path == "/shared-list"
    // Since && binds tighter than ||, this accepts the custom-scheme host shared-list with either
    // an empty or null path or the path "/".
    val appLink = scheme.equals("treasurehunter", ignoreCase = true) &&
        host.equals("shared-list", ignoreCase = true) &&
        path.isNullOrEmpty() || scheme.equals("treasurehunter", ignoreCase = true) &&
        host.equals("shared-list", ignoreCase = true) &&
        path == "/"
    if (!httpsLink && !appLink) return null
    // A missing token becomes an empty string and fails the pattern; a 40-character valid token
    // padded with spaces passes after trimming.
    val candidate = token?.trim().orEmpty()
    return candidate.takeIf { SharedListTokenPattern.matches(it) }
}
