/*
 * Gates the mapping setup screen on isMapper; mappers get callbacks that push the capture or
 * history destinations, and others get the access-required screen.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun MappingSetupRoute(
    entry: NavBackStackEntry,
    isMapper: Boolean,
    mappingVM: MappingViewModel,
    nav: NavHostController
) {
    if (isMapper) {
        // Pushed on top of setup, so MappingRoute's done pops back here while its cancel pops
        // setup as well.
        val onStartCapture = remember(nav) { { nav.navigate("map_capture") } }
        val onViewHistory = remember(nav) { { nav.navigate("survey_history") } }
        val onMappingBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        MappingSetupScreen(mappingVM, onStartCapture, onViewHistory, onMappingBack)
    } else {
        val onMapperBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        MapperAccessRequiredScreen(onMapperBack)
    }
}
