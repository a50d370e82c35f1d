/*
 * Holds an axis-aligned extent as minimum and maximum x and y values.
 */
package com.torvarix.app.ui

internal data class StoreMapBounds(val minX: Double, val maxX: Double, val minY: Double, val maxY: Double)
