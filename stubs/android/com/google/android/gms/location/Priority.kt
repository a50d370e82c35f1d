// Stand-in for play-services-location's Priority constants (Google Play services is absent here). The
// FusedLocationProviderClient stand-in reads GPS for PRIORITY_HIGH_ACCURACY and the network provider
// for the others.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
