// Stand-in for play-services-location's LocationServices (Google Play services is absent here): hands
// out the FusedLocationProviderClient stand-in, which answers from the platform's LocationManager.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
