package com.torvarix.app.ui

import androidx.compose.ui.geometry.Offset

/**
 * A route stop with its placement id, status and projected location.
 */
internal data class ProjectedRouteStop(val id: Long, val status: String, val location: Offset)
