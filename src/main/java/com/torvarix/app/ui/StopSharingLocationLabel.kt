/*
 * Row-scoped composable that shows "Stop sharing"; its RowScope receiver goes unused.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.StopSharingLocationLabel() { Text("Stop sharing") }
