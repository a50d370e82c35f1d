/*
 * Row-scoped composable that shows the text "Add"; its RowScope receiver goes unused.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.AddReplacementLabel() { Text("Add") }
