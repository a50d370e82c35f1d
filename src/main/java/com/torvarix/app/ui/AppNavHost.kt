package com.torvarix.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.auth.accountCapabilities
import com.torvarix.app.ui.design.BottomNavItem
import com.torvarix.app.ui.design.HeaderStore
import com.torvarix.app.ui.design.LocalHeaderStore
import com.torvarix.app.ui.design.LocalPageKind
import com.torvarix.app.ui.design.PageKind
import com.torvarix.app.ui.design.TreasureBottomNav
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType

private const val ACCOUNT_DELETION_URL = "mailto:team@app.example?subject=Treasure%20Hunt%20account%20deletion"
private const val PRIVACY_POLICY_URL = "https://app.example/privacy"
private const val TERMS_URL = "https://app.example/terms"

/** The five main-tab destinations, rendered by the bottom nav bar. */
val MainDestinations = listOf(
    BottomNavItem("home", "Home", TreasureIconType.Home),
    BottomNavItem("list", "My list", TreasureIconType.List),
    BottomNavItem("map", "Map", TreasureIconType.Map),
    BottomNavItem("hunts", "Hunts", TreasureIconType.Hunt),
    BottomNavItem("profile", "Profile", TreasureIconType.Person),
)

/** Every route's [PageKind]: tabs and pushed details. */
private val PageKinds: Map<String, PageKind> =
    MainDestinations.associate { it.route to PageKind.Tab } +
        listOf(
            "store", "route", "hunt/{huntId}",
            "my_sightings", "sighting/{sightingId}",
            "fulfillment_orders", "fulfillment_setup", "fulfillment_order/{orderId}",
            "runner", "runner/batch/{batchId}", "survey_history",
            "shared-list?token={token}",
        ).associateWith { PageKind.Detail }

/** Routes not declared above are single-task flows. */
fun pageKindOf(route: String?): PageKind = PageKinds[route] ?: PageKind.Task

/**
 * Single-activity navigation. Owns the bottom bar and the header store
 * selector, and resumes actions that were waiting for sign-in.
 */
@Composable
fun AppNavHost(
    captureVM: CaptureViewModel,
    mappingVM: MappingViewModel,
    authVM: AuthViewModel,
    shopperVM: ShopperViewModel,
    fulfillmentShopperVM: FulfillmentShopperViewModel,
    runnerVM: RunnerFulfillmentViewModel,
    incomingSharedListToken: String?,
    onSharedListConsumed: () -> Unit,
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // The route is the declared pattern string. Before the graph has a current entry it is null,
    // which maps to Task, so no bottom bar shows.
    val pageKind = pageKindOf(currentRoute)
    val accountId = authVM.user?.id
    val capabilities = authVM.user.accountCapabilities()
    val isMapper = capabilities.mapper
    val isRunner = capabilities.runner
    // These are saveable so that a pending sign-in action and its token survive activity
    // recreation while the user is on the profile screen.
    var pendingAuthAction by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingSharedListToken by rememberSaveable { mutableStateOf<String?>(null) }
    var authPromptVisitedProfile by rememberSaveable { mutableStateOf(false) }

    // Reload per-account state when the account or its roles change.
    LaunchedEffect(accountId, isMapper, isRunner) {
        shopperVM.onSessionChanged()
        fulfillmentShopperVM.onSessionChanged()
        runnerVM.onSessionChanged(isRunner)
        mappingVM.configureMapper(isMapper)
    }

    // Resume the action that was waiting for sign-in.
    LaunchedEffect(accountId, pendingAuthAction) {
        // Nothing resumes while signed out. The accountId key restarts this effect once sign-in
        // completes.
        if (accountId == null) return@LaunchedEffect
        when (pendingAuthAction) {
            "retry_upload" -> {
                // The action is cleared before it runs. The null value restarts this effect and
                // matches no branch, so each resumed action runs once.
                pendingAuthAction = null
                captureVM.submit()
                // This returns to an existing "upload" entry, popping the profile prompt above it.
                // Only when "upload" is not on the stack (the pop returns false) is a new entry
                // pushed.
                if (!nav.popBackStack("upload", inclusive = false)) {
                    nav.navigate("upload") { launchSingleTop = true }
                }
            }
            "start_report" -> {
                pendingAuthAction = null
                nav.navigate("capture") {
                    // Removing the sign-in profile entry means Back from capture does not land on
                    // the prompt again.
                    popUpTo("profile") { inclusive = true }
                    launchSingleTop = true
                }
            }
            "import_shared_list" -> {
                // The token is written together with the action, but this effect is not keyed on
                // the token. If the token is missing, the action stays pending and nothing is
                // imported.
                val token = pendingSharedListToken ?: return@LaunchedEffect
                pendingAuthAction = null
                // This pops the profile prompt before importing, so the list opens from the screen
                // that asked for the import.
                nav.popBackStack()
                shopperVM.copySharedList(token) {
                    pendingSharedListToken = null
                    onSharedListConsumed()
                    nav.navigate("list") {
                        popUpTo("home") { saveState = true }
                        launchSingleTop = true
                    }
                }
            }
        }
    }

    // Drop the pending action once the user leaves the sign-in prompt without signing in.
    LaunchedEffect(currentRoute, pendingAuthAction, accountId) {
        // The order of these branches matters. Once an action is pending, reaching "profile" marks
        // the sign-in prompt as seen. Because the effect is keyed on the route, leaving profile
        // while still signed out then drops the action. Staying on profile never drops it, and
        // signing in there lets the resume effect above run.
        when {
            pendingAuthAction == null -> authPromptVisitedProfile = false
            currentRoute == "profile" -> authPromptVisitedProfile = true
            authPromptVisitedProfile && accountId == null -> {
                pendingAuthAction = null
                authPromptVisitedProfile = false
            }
        }
    }

    // "home" clears the back stack up to and including the start destination, so it becomes the
    // only entry. Other tabs pop to home, saving the tab being left and restoring the target tab's
    // saved stack.
    fun openMainDestination(route: String) {
        if (route == "home") {
            nav.navigate("home") {
                // Popping the start destination inclusively and re-adding "home" leaves a single
                // home entry even after deep links.
                popUpTo(nav.graph.startDestinationId) { inclusive = true }
                launchSingleTop = true
            }
        } else {
            nav.navigate(route) {
                popUpTo("home") { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    // The general report is prepared before the sign-in check, so the same report is waiting when
    // the "start_report" action resumes.
    fun startReport() {
        captureVM.prepareGeneralReport()
        if (authVM.user != null) {
            nav.navigate("capture")
        } else {
            pendingAuthAction = "start_report"
            // Staying on profile avoids re-navigating while already on it. The pending action
            // still takes effect there.
            if (currentRoute != "profile") openMainDestination("profile")
        }
    }

    // No pending action is recorded here, so signing in on profile does not reopen the hunt
    // report.
    fun startHuntReport(huntId: Long) {
        if (authVM.user == null) {
            openMainDestination("profile")
            return
        }
        // The report is prepared only after the sign-in check, so a signed-out tap leaves any
        // earlier capture state unchanged.
        captureVM.prepareHuntReport(huntId)
        nav.navigate("capture")
    }

    fun startSelfFoundReport(huntId: Long) {
        if (authVM.user == null) {
            openMainDestination("profile")
            return
        }
        captureVM.prepareSelfFoundReport(huntId)
        nav.navigate("capture")
    }

    // launchSingleTop keeps repeated sign-in requests from stacking profile screens.
    fun requestUploadSignIn() {
        pendingAuthAction = "retry_upload"
        nav.navigate("profile") { launchSingleTop = true }
    }

    // The selected store drives both the header label and whether the bottom bar is shown.
    val selectedStore = shopperVM.selectedStore

    CompositionLocalProvider(
        LocalHeaderStore provides HeaderStore(
            name = selectedStore?.name ?: "Choose a Store",
            onPick = if (selectedStore != null && currentRoute != "store") {
                // Keying remember on nav keeps one lambda instance across recompositions. The
                // picker action is null when no store is chosen or the store picker is already on
                // screen.
                remember(nav) { { nav.navigate("store") { launchSingleTop = true } } }
            } else {
                null
            },
        ),
    ) {
    Scaffold(
        containerColor = TreasureColors.cream,
        // Screens apply their own system-bar insets, so the Scaffold adds none.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = {
            // Bottom nav on main tabs once a store is chosen; task flows keep
            // the full-screen layout.
            if (pageKind == PageKind.Tab && selectedStore != null) {
                TreasureBottomNav(
                    items = MainDestinations,
                    selected = currentRoute,
                    onSelect = { route ->
                        nav.navigate(route) {
                            // Tabs share one saved-state slot per route under "home". Selecting a
                            // tab again restores its earlier stack instead of stacking a
                            // duplicate.
                            popUpTo("home") { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onSearch = {
                        nav.navigate("search") { launchSingleTop = true }
                    },
                )
            }
        },
    ) { padding: PaddingValues ->
        NavHost(
            navController = nav,
            startDestination = "home",
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
        ) {
            screen("home") {
                HomeScreen(
                    viewModel = captureVM,
                    shopperViewModel = shopperVM,
                    selectedStore = selectedStore,
                    incomingSharedListToken = incomingSharedListToken,
                    onSharedListConsumed = onSharedListConsumed,
                    onReport = ::startReport,
                    onHuntMoments = { huntId -> startHuntReport(huntId) },
                    onSelfFoundHunt = { huntId -> startSelfFoundReport(huntId) },
                    onOpenHunt = { huntId -> nav.navigate("hunt/$huntId") },
                    onOpenSharedList = { token ->
                        nav.navigate("shared-list?token=${Uri.encode(token)}")
                    },
                    onCopySharedList = { token ->
                        if (authVM.user != null) {
                            // A signed-in user imports right away and lands on My list, with
                            // home's state saved beneath it.
                            shopperVM.copySharedList(token) {
                                onSharedListConsumed()
                                nav.navigate("list") {
                                    popUpTo("home") { saveState = true }
                                    launchSingleTop = true
                                }
                            }
                        } else {
                            // Both values are set before navigating so the resume effect finds the
                            // token when the account appears.
                            pendingSharedListToken = token
                            pendingAuthAction = "import_shared_list"
                            nav.navigate("profile") { launchSingleTop = true }
                        }
                    },
                    onStartShopping = { route -> nav.navigate(route) },
                    onOpenMap = { nav.navigate("map") },
                    onOpenMyClubhouse = { nav.navigate("my_sightings") },
                )
            }
            screen("list") {
                MyListScreen(
                    viewModel = shopperVM,
                    hasSelectedStore = selectedStore != null,
                    onSetActiveStore = { nav.navigate("store") },
                    onOpenFruitSearch = { nav.navigate("search") },
                    onOpenRoute = { nav.navigate("route") },
                    onOpenFulfillment = { nav.navigate("fulfillment_orders") },
                    onOpenProfile = { nav.navigate("profile") },
                )
            }
            screen("map") {
                MapScreen(
                    viewModel = shopperVM,
                    onChooseStore = { nav.navigate("store") },
                    onSearch = { nav.navigate("search") { launchSingleTop = true } },
                    onOpenSightingDetail = { nav.navigate("sighting/$it") },
                    onOpenOnMap = { nav.navigate("map") { launchSingleTop = true } },
                )
            }
            // Profile also serves as the sign-in prompt for every pending action above.
            screen("profile") {
                ProfileScreen(
                    authVM = authVM,
                    captureVM = captureVM,
                    shopperVM = shopperVM,
                    fulfillmentVM = fulfillmentShopperVM,
                    onMyList = { nav.navigate("list") },
                    onOpenRoute = { nav.navigate("route") },
                    onOpenFulfillment = { nav.navigate("fulfillment_orders") },
                    onOpenSurveyHistory = { nav.navigate("survey_history") },
                    onOpenLegalLink = uriHandler::openUri,
                    onResumeIntegration = { integration ->
                        if (integration.setupActionRequired) {
                            nav.navigate("fulfillment_setup")
                        } else {
                            uriHandler.openUri("https://app.example/orders")
                        }
                    },
                )
            }
            // This defaults to false, so navigating to plain "upload" hides the finish action.
            screen(
                "upload",
                listOf(navArgument("showFinishAction") {
                    type = NavType.BoolType
                    defaultValue = false
                }),
            ) { backStackEntry ->
                UploadProgressScreen(
                    viewModel = captureVM,
                    showFinishAction = backStackEntry.arguments?.getBoolean("showFinishAction") == true,
                    authVM = authVM,
                    onDone = {
                        captureVM.resetForNext()
                        pendingAuthAction = null
                        nav.popBackStack("home", inclusive = false)
                    },
                    onSignIn = { requestUploadSignIn() },
                    onCaptureMore = { _, huntId, selfFound ->
                        if (selfFound) captureVM.prepareSelfFoundReport(huntId)
                        else captureVM.prepareHuntReport(huntId)
                        if (nav.previousBackStackEntry?.destination?.route == "capture") {
                            nav.navigate("capture") { popUpTo("upload") { inclusive = true } }
                        } else {
                            nav.popBackStack()
                        }
                    },
                )
            }
            // The deep link opens capture directly. Its content is whatever the capture view model
            // currently holds.
            screen(
                "capture",
                deepLinks = listOf(navDeepLink { uriPattern = "treasurehunt://capture" }),
            ) {
                CaptureFlowScreen(
                    viewModel = captureVM,
                    authVM = authVM,
                    onBack = {
                        captureVM.resetForNext()
                        nav.popBackStack()
                    },
                    onSubmit = { nav.navigate("upload") },
                    onSignIn = { requestUploadSignIn() },
                )
            }
            screen("search") {
                SearchList2Screen(
                    viewModel = shopperVM,
                    hasSelectedStore = selectedStore != null,
                    onSetActiveStore = { nav.navigate("store") },
                    onBack = { nav.popBackStack() },
                    onGoToList = { nav.navigate("list") },
                    onGoToRoute = { nav.navigate("route") },
                    onOpenFulfillment = { nav.navigate("fulfillment_orders") },
                    onOpenOnMap = { nav.navigate("map") { launchSingleTop = true } },
                    onOpenSightingDetail = { nav.navigate("sighting/$it") },
                )
            }
            screen("store") {
                StorePickerScreen(
                    viewModel = shopperVM,
                    onBack = { nav.popBackStack() },
                    onConfirm = { nav.popBackStack() },
                )
            }
            screen("route") {
                RouteScreen(
                    viewModel = shopperVM,
                    onBack = { nav.popBackStack() },
                    onToSearchList = { nav.navigate("search") },
                    onOpenMyClubhouse = { nav.navigate("my_sightings") },
                )
            }
            screen(
                "my_sightings",
                deepLinks = listOf(navDeepLink { uriPattern = "treasurehunt://my-sightings" }),
            ) {
                MySightingsScreen(
                    viewModel = shopperVM,
                    hasSelectedStore = selectedStore != null,
                    onSetActiveStore = { nav.navigate("store") },
                    onBack = { nav.popBackStack() },
                    onGoToList = { nav.navigate("list") },
                    onGoToRoute = { nav.navigate("route") },
                    onOpenOnMap = { nav.navigate("map") { launchSingleTop = true } },
                    onOpenSightingDetail = { nav.navigate("sighting/$it") },
                )
            }
            screen(
                "sighting/{sightingId}",
                listOf(navArgument("sightingId") { type = NavType.LongType }),
            ) { backStackEntry ->
                SightingDetailScreen(
                    sightingId = backStackEntry.arguments?.getLong("sightingId") ?: 0L,
                    onBack = { nav.popBackStack() },
                )
            }
            screen(
                "hunt/{huntId}", listOf(navArgument("huntId") { type = NavType.LongType })
            ) { backStackEntry ->
                HuntDetailScreen(
                    huntId = backStackEntry.arguments?.getLong("huntId") ?: 0L,
                    viewModel = shopperVM, authVM = authVM,
                    onBack = { nav.popBackStack() },
                    onReport = { huntId -> startHuntReport(huntId) },
                    onSelfFound = { huntId -> startSelfFoundReport(huntId) },
                    onOpenOnMap = { nav.navigate("map") { launchSingleTop = true } },
                    onOpenSharedList = { token ->
                        nav.navigate("shared-list?token=${Uri.encode(token)}")
                    },
                    onCopySharedList = { token ->
                        if (authVM.user != null) {
                            shopperVM.copySharedList(token) {
                                onSharedListConsumed()
                                nav.navigate("list") {
                                    popUpTo("home") { saveState = true }
                                    launchSingleTop = true
                                }
                            }
                        } else {
                            pendingSharedListToken = token
                            pendingAuthAction = "import_shared_list"
                            nav.navigate("profile") { launchSingleTop = true }
                        }
                    },
                    onOpenCaptureFlow = {
                        pendingAuthAction = null
                        nav.navigate("capture")
                    },
                )
            }
            // The token is nullable with a null default, so "shared-list" without a token still
            // resolves. In that case the preview receives an empty string.
            screen(
                "shared-list?token={token}",
                listOf(navArgument("token") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }),
                listOf(navDeepLink { uriPattern = "treasurehunt://shared-list?token={token}" }),
            ) { backStackEntry ->
                SharedListPreviewScreen(
                    token = backStackEntry.arguments?.getString("token") ?: "",
                    viewModel = shopperVM,
                    authVM = authVM,
                    onBack = { nav.popBackStack() },
                    onSignIn = { token ->
                        pendingSharedListToken = token
                        pendingAuthAction = "import_shared_list"
                        nav.navigate("profile") { launchSingleTop = true }
                    },
                    onImported = { nav.navigate("list") },
                )
            }
            // The FulfillmentOrdersScreen sign-in path sets "start_report", which routes to
            // capture after sign-in.
            screen("fulfillment_orders") {
                FulfillmentOrdersScreen(
                    viewModel = fulfillmentShopperVM, authVM = authVM,
                    hasSelectedStore = selectedStore != null,
                    onSetActiveStore = { nav.navigate("store") },
                    onBack = { nav.popBackStack() },
                    onOpenMyList = { nav.navigate("list") },
                    onSignIn = { pendingAuthAction = "start_report"; nav.navigate("profile") },
                    onSetup = { nav.navigate("fulfillment_setup") },
                    onOrder = { orderId -> nav.navigate("fulfillment_order/$orderId") },
                )
            }
            screen("fulfillment_setup") {
                FulfillmentSetupWizardScreen(
                    viewModel = fulfillmentShopperVM, authVM = authVM,
                    onBack = { nav.popBackStack() },
                    onAuthorize = { provider ->
                        uriHandler.openUri(
                            provider?.let { "https://app.example/orders?authorize=$it" }
                                ?: "https://app.example/orders",
                        )
                    },
                )
            }
            screen(
                "fulfillment_order/{orderId}",
                listOf(navArgument("orderId") { type = NavType.LongType }),
            ) { backStackEntry ->
                FulfillmentOrderDetailScreen(
                    orderId = backStackEntry.arguments?.getLong("orderId") ?: 0L,
                    viewModel = fulfillmentShopperVM, authVM = authVM,
                    onBack = { nav.popBackStack() },
                    onOpenMyList = { nav.navigate("list") },
                    onOpenOnMap = {
                        selectedStore?.let(shopperVM::updateStore)
                        nav.navigate("map") { launchSingleTop = true }
                    },
                    onOpenProviderChat = { href -> uriHandler.openUri(href) },
                )
            }
            screen("runner") {
                RunnerFulfillmentScreen(
                    viewModel = runnerVM,
                    authVM = authVM,
                    onBack = { nav.popBackStack() },
                    onBecomeRunner = { uriHandler.openUri("https://app.example/orders") },
                    onOpenBatch = { batchId -> nav.navigate("runner/batch/$batchId") },
                    hasSelectedStore = selectedStore != null,
                    onSetActiveStore = { nav.navigate("store") },
                    onOpenList = { nav.navigate("list") },
                    onOpenMap = { nav.navigate("map") { launchSingleTop = true } },
                )
            }
            screen(
                "runner/batch/{batchId}", listOf(navArgument("batchId") { type = NavType.LongType })
            ) { backStackEntry ->
                RunnerBatchOfferScreen(
                    batchId = backStackEntry.arguments?.getLong("batchId") ?: 0L,
                    viewModel = runnerVM, authVM = authVM,
                    onBack = { nav.popBackStack() },
                    onAccepted = { runId -> nav.navigate("runner/batch/$runId") { launchSingleTop = true } },
                    hasSelectedStore = selectedStore != null,
                    onSetActiveStore = { nav.navigate("store") },
                    onOpenList = { nav.navigate("list") },
                    onOpenMap = { nav.navigate("map") { launchSingleTop = true } },
                )
            }
            // Survey history is a Detail page, so it keeps the bottom bar hidden.
            screen("survey_history") {
                SurveyHistoryScreen(viewModel = shopperVM, onBack = { nav.popBackStack() })
            }
        }
    }
    }
}

/** A destination whose content sees its route's [PageKind] through [LocalPageKind]. */
private fun NavGraphBuilder.screen(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    content: @Composable (NavBackStackEntry) -> Unit,
) {
    // The PageKind comes from the route pattern, such as "hunt/{huntId}", not from the filled-in
    // path. For this reason the PageKinds keys must be written exactly as the patterns declared
    // here.
    composable(route, arguments, deepLinks) { entry ->
        CompositionLocalProvider(LocalPageKind provides pageKindOf(route)) {
            content(entry)
        }
    }
}
