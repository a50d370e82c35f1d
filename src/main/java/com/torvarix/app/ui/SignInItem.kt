package com.torvarix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item content for the sign-in prompt; the item scope is never used.
 */
@Composable
internal fun LazyItemScope.SignInItem(
    onRequireSignIn: () -> Unit,
) {
    SignInForSightings(onRequireSignIn)
}
