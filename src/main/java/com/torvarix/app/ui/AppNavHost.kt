/*
 * Builds the single-activity navigation shell: it sorts routes into tab, detail and task pages,
 * hosts a Scaffold with a bottom bar and a header store selector, and replays actions that were
 * put off until sign-in. AppNavHost reads the current route from the NavController's back stack
 * and resets the view models when the account or its roles change. It also holds a saveable
 * pending-action string. Helpers such as startReport and requestUploadSignIn set that string and
 * send the user to the profile tab. One effect runs the action once an account id appears, and
 * another drops it if the user leaves profile still signed out.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.auth.accountCapabilities
import com.torvarix.app.ui.design.BottomNavItem
import com.torvarix.app.ui.design.HeaderStore
import com.torvarix.app.ui.design.LocalHeaderStore
import com.torvarix.app.ui.design.LocalPageKind
import com.torvarix.app.ui.design.PageKind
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
    // The State object is kept as well as its value so AppNavHostContent can read the back stack
    // entry itself.
    val backStackEntryState = nav.currentBackStackEntryAsState()
    val backStackEntry by backStackEntryState
    val currentRoute = backStackEntry?.destination?.route
    // A null route, before the graph has a destination, misses the map and counts as a Task page.
    val pageKind = pageKindOf(currentRoute)
    val accountId = authVM.user?.id
    val capabilities = accountCapabilities(authVM.user)
    val isMapper = capabilities.mapper
    val isRunner = capabilities.runner
    // Holds one of "retry_upload", "start_report" or "import_shared_list". The State itself goes
    // down to AppNavHostContent so screens can set it, and rememberSaveable keeps it across
    // recreation.
    val pendingAuthActionState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingAuthAction by pendingAuthActionState
    val pendingSharedListTokenState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingSharedListToken by pendingSharedListTokenState
    // Becomes true only after profile has been shown while an action waits, so the cleanup effect
    // can tell "on the way to sign-in" from "left sign-in".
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
        // While signed out the action stays stored; this effect runs again when accountId becomes
        // non-null.
        if (accountId == null) return@LaunchedEffect
        when (pendingAuthAction) {
            "retry_upload" -> {
                // Cleared before the work so that this effect, restarted by the key change, finds
                // nothing to run twice.
                pendingAuthAction = null
                captureVM.submit()
                // popBackStack returns false when "upload" is not on the back stack, and only then
                // is a fresh upload page pushed.
                if (!nav.popBackStack("upload", inclusive = false)) {
                    nav.navigate("upload") { launchSingleTop = true }
                }
            }
            "start_report" -> {
                pendingAuthAction = null
                nav.navigate("capture") {
                    // Removing profile inclusively means Back from capture does not land on the
                    // sign-in page.
                    popUpTo("profile") { inclusive = true }
                    launchSingleTop = true
                }
            }
            "import_shared_list" -> {
                // Without a token the action stays pending; since the token is not a key, the
                // effect only retries when accountId or the action changes.
                val token = pendingSharedListToken ?: return@LaunchedEffect
                pendingAuthAction = null
                nav.popBackStack()
                // The callback runs after the copy finishes, then clears the token, tells the host
                // the link is used and opens the list tab.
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
        // The first true branch wins. For example, an action is set and the user reaches profile,
        // so the flag turns true. If they sign in, the resume effect clears the action and the
        // first branch resets the flag. If they go Back to home still signed out, the third branch
        // drops the action.
        when {
            pendingAuthAction == null -> authPromptVisitedProfile = false
            currentRoute == "profile" -> authPromptVisitedProfile = true
            authPromptVisitedProfile && accountId == null -> {
                pendingAuthAction = null
                authPromptVisitedProfile = false
            }
        }
    }

    // A null store means none is chosen yet; the header then shows the placeholder name and has no
    // click action.
    val selectedStore = shopperVM.selectedStore

    CompositionLocalProvider(
        LocalHeaderStore provides HeaderStore(
            name = selectedStore?.name ?: "Choose a Store",
            onClick = if (selectedStore != null && currentRoute != "store") {
                // remember(nav) keeps one lambda instance across recompositions. onClick is null
                // on the store page itself, so the header does not reopen it.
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
            // Bottom nav once a store is chosen, on the page kinds that show it; task flows keep
            // the full-screen layout.
            AppNavHostBottomBar(selectedStore, pageKind, currentRoute, nav)
        },
    ) { padding: PaddingValues ->
        AppNavHostContent(
            padding, selectedStore, incomingSharedListToken, pendingAuthActionState,
            pendingSharedListTokenState, currentRoute, backStackEntryState, nav, mappingVM, shopperVM,
            authVM, captureVM, fulfillmentShopperVM, onSharedListConsumed, isMapper, uriHandler,
            isRunner, runnerVM, context,
        )
    }
    }
}

/**
 * Home pops everything up to and including the graph's start destination, leaving home as the only
 * root. Other tabs pop back to home and save what they pop. For example, home→list→hunt/5 and then
 * tapping map saves list and hunt/5, and tapping list later restores both.
 */
internal fun openMainDestination(nav: NavHostController, route: String) {
    if (route == "home") {
        nav.navigate("home") {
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

/**
 * Prepares the general report before checking sign-in, so capture is ready when the resume effect
 * later navigates there. When signed out it stores "start_report" and opens profile unless already
 * on it.
 */
internal fun startReport(
    captureVM: CaptureViewModel,
    authVM: AuthViewModel,
    nav: NavHostController,
    currentRoute: String?,
    pendingAuthAction: MutableState<String?>,
) {
    captureVM.prepareGeneralReport()
    if (authVM.user != null) {
        nav.navigate("capture")
    } else {
        pendingAuthAction.value = "start_report"
        if (currentRoute != "profile") openMainDestination(nav, "profile")
    }
}

/**
 * When signed out this only opens profile and stores no pending action, so the hunt id is not
 * carried past sign-in.
 */
internal fun startHuntReport(authVM: AuthViewModel, captureVM: CaptureViewModel, nav: NavHostController, huntId: Long) {
    if (authVM.user == null) {
        openMainDestination(nav, "profile")
        return
    }
    captureVM.prepareHuntReport(huntId)
    nav.navigate("capture")
}

/**
 * Same flow as startHuntReport, but it prepares a self-found report for the hunt.
 */
internal fun startSelfFoundReport(authVM: AuthViewModel, captureVM: CaptureViewModel, nav: NavHostController, huntId: Long) {
    if (authVM.user == null) {
        openMainDestination(nav, "profile")
        return
    }
    captureVM.prepareSelfFoundReport(huntId)
    nav.navigate("capture")
}

internal fun requestUploadSignIn(nav: NavHostController, pendingAuthAction: MutableState<String?>) {
    // The profile page is pushed on top of the current stack without popping it, so the resume
    // effect can later pop back to "upload".
    pendingAuthAction.value = "retry_upload"
    nav.navigate("profile") { launchSingleTop = true }
}

/** A destination whose content sees its route's [PageKind] through [LocalPageKind]. */
internal fun NavGraphBuilder.screen(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    content: @Composable (NavBackStackEntry) -> Unit,
) {
    // pageKindOf gets the declared pattern, such as "hunt/{huntId}", which matches the PageKinds
    // keys, not the filled-in path like "hunt/5".
    composable(route, arguments, deepLinks) { entry ->
        CompositionLocalProvider(LocalPageKind provides pageKindOf(route)) {
            content(entry)
        }
    }
}
