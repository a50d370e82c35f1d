/*
 * Shows survey history only to mappers and the access-required screen to everyone else.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun SurveyHistoryRoute(
    entry: NavBackStackEntry,
    isMapper: Boolean,
    nav: NavHostController
) {
    // Declared before the branch so either screen receives the same remembered back lambda.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    if (isMapper) {
        SurveyHistoryScreen(onBack)
    } else {
        MapperAccessRequiredScreen(onBack)
    }
}
