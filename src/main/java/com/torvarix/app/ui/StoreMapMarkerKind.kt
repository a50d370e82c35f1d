/*
 * Tells plain item markers apart from sponsored-offer markers.
 */
package com.torvarix.app.ui

internal enum class StoreMapMarkerKind { Item, SponsoredOffer }
