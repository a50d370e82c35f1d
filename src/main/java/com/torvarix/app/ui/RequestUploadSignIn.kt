package com.torvarix.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** Action for "Sign in" in the upload sheet, bound to the nav controller and the pending auth action. */
internal fun requestUploadSignInAction(nav: NavHostController, pendingAuthAction: MutableState<String?>): () -> Unit = { requestUploadSignIn(nav, pendingAuthAction) }
