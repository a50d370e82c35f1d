/*
 * Shows the mapping screen to mappers and an access-required screen to others, each given
 * callbacks that pop the back stack.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun MappingRoute(
    entry: NavBackStackEntry,
    isMapper: Boolean,
    mappingVM: MappingViewModel,
    nav: NavHostController
) {
    if (isMapper) {
        val onDone: () -> Unit = remember(mappingVM, nav) {
            {
                mappingVM.reset()
                nav.popBackStack()
            }
        }
        // The inclusive pop removes map_setup and everything above it, leaving the user on
        // whatever came before setup.
        val onCancelMapping: () -> Unit = remember(nav) { { nav.popBackStack("map_setup", inclusive = true) } }
        MappingScreen(mappingVM, onDone, onCancelMapping)
    } else {
        val onMapperBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        MapperAccessRequiredScreen(onMapperBack)
    }
}
