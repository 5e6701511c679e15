package com.ixmezo.rtu5024.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.navigate

// The destinations of App's NavHost. Each hands the screen its view model and turns the screen's
// back / forward callbacks into tab navigation.

/**
 * Saving stores the credentials, then renames the gate and leaves for the overview; a refused save
 * (duplicate number, blocked device change) stays here with its message.
 */
@Composable
fun SetupRoute(onCanceled: () -> Unit, viewModel: IxmezoViewModel, credentials: RelayCredentials) {
    SetupScreen(
        viewModel = viewModel,
        credentials = credentials,
        onSave = { name, phone, password, zoneId, model ->
            viewModel.saveCredentials(phone, password, zoneId, model) {
                viewModel.renameGate(name)
                onCanceled()
            }
        },
        onBack = onCanceled,
    )
}

@Composable
fun NumbersRoute(viewModel: IxmezoViewModel, navController: NavHostController) {
    NumbersScreen(
        viewModel = viewModel,
        onBack = { back(navController) },
        onCompare = { navigate(navController, "compare") },
    )
}

@Composable
fun TemporaryRoute(viewModel: IxmezoViewModel) {
    TemporaryScreen(viewModel)
}

@Composable
fun CompareRoute(viewModel: IxmezoViewModel, navController: NavHostController) {
    CompareScreen(viewModel = viewModel, onBack = { back(navController) })
}

@Composable
fun LogRoute(viewModel: IxmezoViewModel, navController: NavHostController) {
    LogScreen(viewModel = viewModel, onBack = { back(navController) })
}

/**
 * Back arrow of a tab: returns to the entry below (the start route for a tab), or to the overview
 * when this is the only entry, so the back stack never runs empty.
 */
private fun back(navController: NavHostController) {
    if (navController.previousBackStackEntry != null) {
        navController.popBackStack()
    } else {
        navigate(navController, "overview")
    }
}
