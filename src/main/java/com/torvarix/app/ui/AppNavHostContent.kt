/*
 * Chooses the scaffold body based on whether a store is selected. With no store, it shows the
 * shopper content for an incoming shared list and returns early. With a store, it passes the
 * incoming shared-list token to applyIncomingSharedListToken, keeps the NavHost above the
 * keyboard, and builds a remembered graph whose destinations all share the view models and the
 * pending auth and shared-list state holders passed in. It also hands links from new intents that
 * reach the running activity to the same NavController.
 */
package com.torvarix.app.ui

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.core.util.Consumer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.ui.design.LocalPageKind
import com.torvarix.app.ui.design.PageKind

/**
 * Body of [AppNavHost]'s scaffold: a detail page for the incoming shared list when no store is
 * selected, otherwise the main [NavHost] graph.
 */
@Composable
internal fun AppNavHostContent(
    innerPadding: PaddingValues,
    selectedStore: StoreSummary?,
    incomingSharedListToken: String?,
    pendingAuthAction: MutableState<String?>,
    pendingSharedListToken: MutableState<String?>,
    currentRoute: String?,
    backStackEntry: State<NavBackStackEntry?>,
    nav: NavHostController,
    mappingVM: MappingViewModel,
    shopperVM: ShopperViewModel,
    authVM: AuthViewModel,
    captureVM: CaptureViewModel,
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    onSharedListConsumed: () -> Unit,
    isMapper: Boolean,
    uriHandler: UriHandler,
    isRunner: Boolean,
    runnerVM: RunnerFulfillmentViewModel,
    context: Context,
) {
    // Returning early keeps the effects below out of this branch, so when a store becomes selected
    // the LaunchedEffect enters composition fresh and runs once with the current token.
    if (selectedStore == null) {
        // No selected store: show the incoming shared list (a blank token counts as none).
        val sharedToken = incomingSharedListToken?.takeIf { it.isNotBlank() }
        // The Detail page kind is provided only to this subtree, not to the NavHost branch.
        CompositionLocalProvider(LocalPageKind provides PageKind.Detail) {
            // The shared token here is null when the incoming token is null or blank.
            AppNavHostShopperContent(sharedToken, shopperVM, authVM, context, onSharedListConsumed, mappingVM)
        }
        return
    }

    // Re-runs whenever the incoming shared-list token changes.
    LaunchedEffect(incomingSharedListToken) {
        // Only the token is a key, so currentRoute is the value captured when the effect launched.
        // backStackEntry is passed as State, so it can still be read as it changes.
        applyIncomingSharedListToken(incomingSharedListToken, currentRoute, nav, pendingAuthAction, pendingSharedListToken, backStackEntry)
    }

    // Bottom padding minus the IME inset, never negative.
    val bottomInset = (innerPadding.calculateBottomPadding() -
        WindowInsets.ime.asPaddingValues().calculateBottomPadding()).coerceAtLeast(0.dp)
    // Only the bottom of innerPadding is applied. For example, 80dp of padding with a 300dp
    // keyboard gives 0dp, while 80dp with the keyboard hidden gives 80dp.
    val navHostModifier = Modifier.padding(bottom = bottomInset)

    // The graph builder is rebuilt whenever any key changes. currentRoute is one of the keys, so
    // this happens after each navigation. context and backStackEntry are not keys because the
    // builder does not use them.
    val navHostBuilder: NavGraphBuilder.() -> Unit = remember(
        mappingVM, shopperVM, nav, authVM, captureVM, pendingAuthAction, currentRoute,
        fulfillmentShopperVM, pendingSharedListToken, onSharedListConsumed, isMapper,
        uriHandler, isRunner, runnerVM,
    ) {
        {
            screen("store") {
                // The route object is built with its view models and then invoked with this
                // destination's back-stack entry.
                StoreSelectionRoute(mappingVM, shopperVM, nav)(it)
            }

            screen("home") {
                HomeDestination(shopperVM, authVM, nav, captureVM, pendingAuthAction, currentRoute)
            }

            screen("list") {
                ShoppingListEntry(shopperVM, fulfillmentShopperVM, nav)
            }

            // All three deep-link patterns fill the same string "token" query argument, so each
            // link opens this destination with that token.
            screen(
                route = "shared-list?token={token}",
                arguments = listOf(navArgument("token") { type = NavType.StringType }),
                deepLinks = listOf(
                    navDeepLink { uriPattern = "https://shop.example/shared-list?token={token}" },
                    navDeepLink { uriPattern = "treasurehunter://shared-list?token={token}" },
                    navDeepLink { uriPattern = "treasurehunt://shared-list?token={token}" },
                ),
            ) {
                SharedListRouteContent(it, shopperVM, authVM, pendingSharedListToken, pendingAuthAction, nav, onSharedListConsumed)
            }

            screen("map") {
                StoreMapRouteContent(shopperVM)
            }

            screen("hunts") {
                HuntsRouteContent(shopperVM, nav)
            }

            // The huntId path segment is declared as a Long argument, and the deep link fills it
            // from the same placeholder.
            screen(
                route = "hunt/{huntId}",
                arguments = listOf(navArgument("huntId") { type = NavType.LongType }),
                deepLinks = listOf(
                    navDeepLink { uriPattern = "treasurehunter://hunts/{huntId}" },
                ),
            ) {
                HuntDetailRoute(shopperVM, nav, authVM, captureVM)(it)
            }

            // The route name uses an underscore while the link path uses a hyphen. Link matching
            // depends only on the pattern, not on the route string.
            screen(
                "my_sightings",
                deepLinks = listOf(navDeepLink { uriPattern = "treasurehunt://my-sightings" }),
            ) {
                MySightingsRoute(shopperVM, nav, captureVM, authVM, pendingAuthAction, currentRoute)(it)
            }

            // The sightingId argument is declared as a Long. This destination has no deep link, so
            // it is reached only by navigating to the route.
            screen(
                route = "sighting/{sightingId}",
                arguments = listOf(navArgument("sightingId") { type = NavType.LongType }),
            ) {
                SightingDetailDestination(shopperVM, nav, it)
            }

            screen("route") {
                RouteDestination(shopperVM, nav, it)
            }

            screen("profile") {
                ProfileDestination(it, authVM, captureVM, nav, pendingAuthAction, currentRoute, isMapper, uriHandler, isRunner)
            }

            // Both links land here without arguments, so the screen opens the same way from either
            // pattern.
            screen(
                route = "fulfillment_orders",
                deepLinks = listOf(
                    navDeepLink { uriPattern = "treasurehunter://fulfillment/orders" },
                    navDeepLink { uriPattern = "https://shop.example/runner-checkout" },
                ),
            ) {
                FulfillmentOrdersDestination(fulfillmentShopperVM, shopperVM, authVM, nav)
            }

            screen("fulfillment_setup") {
                FulfillmentSetupDestination(fulfillmentShopperVM, nav)
            }

            // The orderId argument is declared as a Long and is read from the entry passed to the
            // destination.
            screen(
                route = "fulfillment_order/{orderId}",
                arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
            ) {
                FulfillmentOrderDetailDestination(fulfillmentShopperVM, nav, it)
            }

            screen(
                route = "runner",
                deepLinks = listOf(
                    navDeepLink { uriPattern = "treasurehunter://fulfillment/runner" },
                ),
            ) {
                RunnerHomeDestination(runnerVM, authVM, nav)
            }
            // This nested path is a separate route from "runner" and takes a Long batchId.
            screen(
                route = "runner/batch/{batchId}",
                arguments = listOf(navArgument("batchId") { type = NavType.LongType }),
            ) {
                BatchDetailEntry(it, runnerVM, nav)
            }

            // The capture and my_sightings links use a different scheme from the other app-scheme
            // links.
            screen(
                "capture",
                deepLinks = listOf(navDeepLink { uriPattern = "treasurehunt://capture" }),
            ) {
                CaptureEntry(captureVM, nav, isMapper, uriHandler)
            }

            screen("confirm") {
                ConfirmEntry(captureVM, authVM, nav)
            }

            screen("upload") {
                CaptureRoute(it, captureVM, nav, pendingAuthAction, shopperVM)
            }

            screen("map_setup") {
                MappingSetupRoute(it, isMapper, mappingVM, nav)
            }

            screen("survey_history") {
                SurveyHistoryRoute(it, isMapper, nav)
            }

            screen("map_capture") {
                MappingRoute(it, isMapper, mappingVM, nav)
            }
        }
    }
    // A link that reaches the running activity (singleTop: a notification tap) goes to the graph
    // as the launch intent's link does.
    val activity = LocalActivity.current as? ComponentActivity
    // Keying on activity and nav swaps the listener whenever either one changes. A host that is
    // not a ComponentActivity registers nothing.
    DisposableEffect(activity, nav) {
        // The same Consumer instance is removed in onDispose, because removing a listener needs
        // the exact instance that was added.
        val onNewIntent = Consumer<Intent> { nav.handleDeepLink(it) }
        activity?.addOnNewIntentListener(onNewIntent)
        onDispose { activity?.removeOnNewIntentListener(onNewIntent) }
    }

    // The start destination "home" must match one of the routes declared in the builder.
    NavHost(
        navController = nav,
        startDestination = "home",
        modifier = navHostModifier,
        builder = navHostBuilder,
    )
}
