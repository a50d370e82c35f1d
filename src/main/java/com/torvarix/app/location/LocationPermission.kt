/*
 * Checks through ContextCompat whether fine or coarse location is granted at the moment of each
 * call; nothing is cached, so a revoked grant shows at once.
 */
package com.torvarix.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * A denied grant and one never asked for both give false.
 */
fun hasFineLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

// Callers use both forms.
@JvmName("hasFineLocationPermissionExt")
fun Context.hasFineLocationPermission(): Boolean = hasFineLocationPermission(this)

fun Context.hasCoarseLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
