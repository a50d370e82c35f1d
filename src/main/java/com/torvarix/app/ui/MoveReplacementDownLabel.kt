/*
 * Row-scoped composable that shows a down arrow; it can be called only inside a RowScope.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.MoveReplacementDownLabel() { Text("↓") }
