/*
 * Intent and permission helpers for journey tracking.
 */
package com.torvarix.app.fulfillment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.torvarix.app.location.hasFineLocationPermission

internal fun Intent.intExtraOrNull(name: String): Int? {
    // getIntExtra alone cannot tell a missing extra from a stored 0. hasExtra turns the missing
    // case into null.
    return if (hasExtra(name)) getIntExtra(name, 0) else null
}

internal fun hasVisibleJourneyPermissions(context: Context): Boolean {
    // Needs fine location and, from Android 13, notification permission.
    if (!hasFineLocationPermission(context)) return false
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
}
