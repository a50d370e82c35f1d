/*
 * Row-scoped text label for reporting a manifest issue, usable in any RowScope content.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.ReportManifestIssueLabel() { Text("Report a manifest issue") }
