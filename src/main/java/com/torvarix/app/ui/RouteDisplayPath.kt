/*
 * Holds a route's map points, split into walked and remaining lists.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.StoreMapPoint

data class RouteDisplayPath(
    val walked: List<StoreMapPoint>,
    val remaining: List<StoreMapPoint>,
)
