/*
 * Shows a message inside a lazy list as one small body-text line colored with the theme's error
 * color.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HuntsErrorMessageItemB(
  message: String,
) {
  Text(
    text = message,
    color = MaterialTheme.colorScheme.error,
    style = MaterialTheme.typography.bodySmall,
  )
}
