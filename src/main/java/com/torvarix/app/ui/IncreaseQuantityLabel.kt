/*
 * Row-scoped composable that draws a plus sign as a quantity-increase label.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.IncreaseQuantityLabel() { Text("+") }
