/*
 * Row-scoped text label offering to resume automatic location tracking, for use inside RowScope
 * content.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.ResumeLocationTrackingLabel() { Text("Resume automatic location tracking") }
