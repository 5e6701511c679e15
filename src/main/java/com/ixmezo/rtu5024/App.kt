/*
 * Composes the app's root UI: onboarding runs until it is completed and stored, then the app
 * requests SMS permissions and shows a bottom-bar navigation over six routes. Credentials from the
 * view model pick the start route once, at first composition, and gate four of the bar items. The
 * permission flag comes from the first check or the launcher result and is passed to the overview
 * route together with the launcher, so it can ask again. Every bar click, and the setup cancel,
 * goes through navigate, which saves and restores per-destination state.
 */
package com.ixmezo.rtu5024

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ixmezo.rtu5024.data.OnboardingStore
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.SmsMode
import com.ixmezo.rtu5024.ui.CompareRoute
import com.ixmezo.rtu5024.ui.LogRoute
import com.ixmezo.rtu5024.ui.ManualReplyBar
import com.ixmezo.rtu5024.ui.NumbersRoute
import com.ixmezo.rtu5024.ui.OnboardingScreen
import com.ixmezo.rtu5024.ui.OverviewRoute
import com.ixmezo.rtu5024.ui.SetupRoute
import com.ixmezo.rtu5024.ui.TemporaryRoute

@Composable
fun App(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    // rememberSaveable keeps the flag across configuration changes; OnboardingStore is only read
    // when the state is first created.
    var onboarding by rememberSaveable { mutableStateOf(!OnboardingStore.isDone(context)) }

    // The early return means the nav controller, permission launcher and effect below are not
    // created while onboarding shows; when the callback clears the flag, recomposition continues
    // past this branch.
    if (onboarding) {
        OnboardingScreen(viewModel) {
            // Stored before the flag is cleared, so a later cold start also skips onboarding.
            OnboardingStore.markDone(context)
            onboarding = false
        }
        return
    }

    val navController = rememberNavController()
    // Collected as state so the bar's enabled items and the setup route recompose whenever
    // credentials change.
    val credentials by viewModel.credentials.collectAsState()

    // SMS-Berechtigungen einsammeln
    var permissionsGranted by remember { mutableStateOf(false) }
    // The result maps each requested permission to its grant; the flag is true only if all are
    // granted. Example: SEND_SMS granted and RECEIVE_SMS denied gives false. An empty result map
    // yields true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissionsGranted = it.values.all { granted -> granted } }

    // Keyed on Unit, so it runs once when this part of the composition is entered. In manual SMS
    // mode the permissions count as granted and nothing is requested. Otherwise both send and
    // receive must be held, and if either is missing, both are requested together.
    LaunchedEffect(Unit) {
        permissionsGranted = SmsMode.manual || (
            SmsGateway.hasSendPermission(context) &&
                SmsGateway.hasReceivePermission(context)
            )
        if (!permissionsGranted) {
            permissionLauncher.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS))
        }
    }

    // Remembered, so it is fixed at first composition. If setup starts unconfigured, the start
    // stays "setup" after credentials are saved, and navigate's popUpTo keeps targeting it.
    val startRoute = remember { if (credentials.isConfigured()) "overview" else "setup" }
    val backStack by navController.currentBackStackEntryAsState()
    // Before the first back stack entry is emitted, this falls back to the start route, so the
    // matching bar item is still shown as selected.
    val currentRoute = backStack?.destination?.route ?: startRoute

    Scaffold(
        modifier = Modifier.imePadding(),
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = currentRoute == "overview",
                    onClick = { navigate(navController, "overview") },
                    icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                    label = { Text(context.getString(R.string.nav_overview)) },
                )
                // This and the next three items need configured credentials. Overview and setup
                // stay reachable at all times.
                NavigationBarItem(
                    selected = currentRoute == "numbers",
                    onClick = { navigate(navController, "numbers") },
                    enabled = credentials.isConfigured(),
                    icon = { Icon(Icons.Filled.Contacts, contentDescription = null) },
                    label = { Text(context.getString(R.string.nav_users)) },
                )
                NavigationBarItem(
                    selected = currentRoute == "temporary",
                    onClick = { navigate(navController, "temporary") },
                    enabled = credentials.isConfigured(),
                    icon = { Icon(Icons.Filled.Group, contentDescription = null) },
                    label = { Text(context.getString(R.string.temporary_nav)) },
                )
                NavigationBarItem(
                    selected = currentRoute == "compare",
                    onClick = { navigate(navController, "compare") },
                    enabled = credentials.isConfigured(),
                    icon = { Icon(Icons.Filled.Timeline, contentDescription = null) },
                    label = { Text(context.getString(R.string.compare_title)) },
                )
                NavigationBarItem(
                    selected = currentRoute == "log",
                    onClick = { navigate(navController, "log") },
                    enabled = credentials.isConfigured(),
                    icon = { Icon(Icons.AutoMirrored.Filled.List, contentDescription = null) },
                    label = { Text(context.getString(R.string.nav_history)) },
                )
                NavigationBarItem(
                    selected = currentRoute == "setup",
                    onClick = { navigate(navController, "setup") },
                    icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
                    label = { Text(context.getString(R.string.nav_device)) },
                )
            }
        },
        // Inhalt ohne zusätzliche Fenster-Insets
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
            // In manual mode the reply bar sits above the NavHost on every route.
            if (SmsMode.manual) {
                ManualReplyBar(viewModel)
            }
            // weight(1f) gives the NavHost whatever height is left after the optional reply bar.
            NavHost(
                navController = navController,
                startDestination = startRoute,
                modifier = Modifier.weight(1f),
            ) {
                composable("setup") {
                    // Canceling setup always goes to overview, even while credentials are still
                    // unconfigured.
                    SetupRoute(
                        onCanceled = {
                            navigate(
                                navController,
                                "overview",
                            )
                        },
                        viewModel = viewModel,
                        credentials = credentials,
                    )
                }
                composable("overview") {
                    // Receives the launcher and the current flag, so the overview can show the
                    // permission state and request it again.
                    OverviewRoute(
                        viewModel = viewModel,
                        permissionLauncher = permissionLauncher,
                        navController = navController,
                        permissionsGranted = permissionsGranted,
                    )
                }
                composable("numbers") {
                    NumbersRoute(
                        viewModel = viewModel,
                        navController = navController,
                    )
                }
                composable("temporary") {
                    TemporaryRoute(
                        viewModel = viewModel,
                    )
                }
                composable("compare") {
                    CompareRoute(
                        viewModel = viewModel,
                        navController = navController,
                    )
                }
                composable("log") {
                    LogRoute(
                        viewModel = viewModel,
                        navController = navController,
                    )
                }
            }
        }
    }
}

/**
 * launchSingleTop stops a second tap on the current item from stacking a duplicate. popUpTo the
 * graph's start destination with saveState pops everything above the start and keeps its state.
 * restoreState brings back the saved state of the target. Example: starting at overview, going to
 * numbers and then to log leaves the stack as overview and log, with numbers' state kept for when
 * it is reopened.
 */
internal fun navigate(navController: NavHostController, route: String) {
    navController.navigate(route) {
        launchSingleTop = true
        restoreState = true
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
    }
}
