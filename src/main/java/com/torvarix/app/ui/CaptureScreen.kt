/*
 * Runs the location check before an item can be reported, showing one page for each state of
 * vm.preflight: a permission gate, progress, an error with retry, a no-store screen, or the
 * scan-and-capture screen once a store is known. Permission changes reach the view model from two
 * places: the system permission dialog and every ON_RESUME. Both re-read the fine and coarse
 * grants from the context and pass them to vm.onPermissionsChanged, which picks the next state.
 * Retry calls vm.beginPreflight. System back, each page's back arrow and Not now all call
 * onDeclineLocation.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torvarix.app.location.hasCoarseLocationPermission
import com.torvarix.app.location.hasFineLocationPermission
import com.torvarix.app.ui.design.TreasureError
import com.torvarix.app.ui.design.TreasureLoading
import com.torvarix.app.ui.design.TreasurePage

/**
 * The report flow. The camera is only shown once the shopper's location has been resolved
 * to a store.
 */
@Composable
fun CaptureScreen(
    vm: CaptureViewModel,
    onCaptured: () -> Unit,
    onDismiss: (() -> Unit)?,
    onDeclineLocation: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    val context = LocalContext.current

    // System back calls onDeclineLocation in every state, Ready included; onDismiss is only passed
    // on to the capture screen.
    BackHandler(onBack = onDeclineLocation)

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The result map from the dialog is ignored and both grants are read again from the
        // context, so the view model sees what was actually granted. For example, a user who picks
        // approximate in the dialog ends with coarse granted and fine not granted.
        vm.onPermissionsChanged(
            fineGranted = context.hasFineLocationPermission(),
            coarseGranted = context.hasCoarseLocationPermission(),
        )
    }

    // Re-check permissions when returning, e.g. from the app settings screen.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.onPermissionsChanged(
                    fineGranted = context.hasFineLocationPermission(),
                    coarseGranted = context.hasCoarseLocationPermission(),
                )
            }
        }
        // A lifecycle that is already resumed replays ON_RESUME to a newly added observer, so
        // permissions are also checked when this screen first appears.
        lifecycle.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resume events from reaching vm once this screen
        // leaves composition.
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    // Each Preflight state maps to one page, and this when covers every state.
    when (val state = vm.preflight) {
        is Preflight.PermissionNeeded -> PermissionGate(
            approximateOnly = state.approximateOnly,
            onRequest = {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
            onOpenSettings = { context.startActivity(appSettingsIntent(context)) },
            onDecline = onDeclineLocation,
            onOpenPrivacy = onOpenPrivacy,
        )

        // Idle shares the location-fix message, so the page looks the same before and during fix
        // acquisition.
        Preflight.Idle,
        Preflight.AcquiringFix,
        -> PreflightProgress("Getting your location…", onDeclineLocation)

        Preflight.ResolvingStore ->
            PreflightProgress("Checking which store you're at…", onDeclineLocation)

        // A failed fix has a fixed message, while a failed store lookup shows the message carried
        // by its state. Both retry by starting the whole preflight again.
        Preflight.FixFailed -> PreflightError(
            title = "Can't get your location",
            message = "Move toward a window and check that Location is turned on, then retry. " +
                "Uploading is not possible without a location fix.",
            onRetry = { vm.beginPreflight() },
            onDecline = onDeclineLocation,
        )

        is Preflight.ResolveFailed -> PreflightError(
            title = "Store check failed",
            message = state.message,
            onRetry = { vm.beginPreflight() },
            onDecline = onDeclineLocation,
        )

        // NoStoreScreen gets the whole view model.
        Preflight.NoStoreHere -> NoStoreScreen(vm, onClose = onDeclineLocation)

        is Preflight.Ready -> ScanCaptureScreen(
            store = state.store,
            model = vm,
            onCaptured = onCaptured,
            onDecline = onDeclineLocation,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Allow location always requests both fine and coarse access. When approximateOnly is true, the
 * gate adds an error-coloured notice and an Open Settings button, so the user can switch to
 * precise location from the system app page.
 */
@Composable
private fun PermissionGate(
    approximateOnly: Boolean,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
    onDecline: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    PreflightPage(title = "Location needed", onBack = onDecline) {
        Spacer(Modifier.height(16.dp))
        if (approximateOnly) {
            Text(
                "Your location permission is currently approximate. Treasure Hunt needs precise " +
                    "location to confirm which store you are visiting.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
        }
        Text(
            "Treasure Hunt collects your precise location while you use this feature and sends " +
                "the coordinates, location accuracy, and mock-location status to Northwind Data. We " +
                "use them to confirm which store you are visiting and to attach the store " +
                "location to a product report or store suggestion.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "We do not access location in the background or sell it. You can choose Not now " +
                "and keep using other parts of the app, but you will not be able to share an item " +
                "sighting.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) {
            Text("Allow location")
        }
        if (approximateOnly) {
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                Text("Open Settings")
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
            Text("Not now")
        }
        TextButton(onClick = onOpenPrivacy) {
            Text("How we use your location")
        }
    }
}

/**
 * Progress page whose back arrow declines like the other preflight pages.
 */
@Composable
private fun PreflightProgress(message: String, onDecline: () -> Unit) {
    PreflightPage(title = "Report an item", onBack = onDecline) {
        TreasureLoading(message)
    }
}

/**
 * Both preflight failure cases use this page, showing the given title and message with a retry
 * action.
 */
@Composable
private fun PreflightError(
    title: String,
    message: String,
    onRetry: () -> Unit,
    onDecline: () -> Unit,
) {
    PreflightPage(title = "Report an item", onBack = onDecline) {
        TreasureError(message = message, onRetry = onRetry, title = title)
    }
}

/**
 * Every preflight page uses this shell, so they all show the same Step 1 of 3 label above their
 * own title.
 */
@Composable
private fun PreflightPage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    TreasurePage(
        title = title,
        metric = "Step 1 of 3",
        onBack = onBack,
        content = content,
    )
}

/**
 * The package-scheme URI built from this app's package name opens its details page in system
 * settings. Coming back from there fires ON_RESUME, which re-reads the grants.
 */
private fun appSettingsIntent(context: Context): Intent =
    Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
