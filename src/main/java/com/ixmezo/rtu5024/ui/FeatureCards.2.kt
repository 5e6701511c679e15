package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.Gate

// Gate switcher: a text button that shows the current gate, a dropdown menu to pick
// another gate or add one, and a dialog to name a new gate.
@Composable
fun GateSwitcher(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val gates by viewModel.gates.collectAsState()            // StateFlow → Liste
    // current is null when no gate in the list has the selected id, for example while the list is
    // still empty; gateName then gets null.
    val current = gates.firstOrNull { it.id == viewModel.gate }
    var menuOpen by remember { mutableStateOf(false) }
    var addOpen by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {             // Dropdown dockt an den Knopf an
        TextButton(onClick = { menuOpen = true }) {
            Text(
                gateName(current, gates),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Default.ArrowDropDown, contentDescription = context.getString(R.string.gate_switch))
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // One item per gate. The selected gate shows a check mark, other gates with a license
            // show the router icon, and the rest show no icon.
            gates.forEach { g ->
                DropdownMenuItem(
                    text = { Text(gateName(g, gates)) },
                    onClick = { menuOpen = false; viewModel.selectGate(g.id) },
                    leadingIcon = {
                        if (g.id == viewModel.gate) Icon(Icons.Default.Check, contentDescription = null)
                        else if (g.hasLicense) Icon(Icons.Default.Router, contentDescription = null)
                    },
                )
            }
            HorizontalDivider()
            // This closes the menu first, then opens the name dialog below, so the two never show
            // together.
            DropdownMenuItem(
                text = { Text(context.getString(R.string.gate_add)) },
                onClick = { menuOpen = false; addOpen = true },
                leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
            )
        }
    }

    if (addOpen) {
        // The state is remembered inside the if, so it is forgotten when the dialog closes; each
        // opening starts with an empty name.
        var name by remember { mutableStateOf("") }
        // Confirm passes the name exactly as typed, including an empty or blank one, to addGate.
        // No check happens here.
        AlertDialog(
            onDismissRequest = { addOpen = false },
            confirmButton = {
                TextButton(
                    onClick = { addOpen = false; viewModel.addGate(name) },
                ) { Text(context.getString(R.string.add)) }
            },
            dismissButton = {
                TextButton(onClick = { addOpen = false }) { Text(context.getString(R.string.cancel)) }
            },
            title = { Text(context.getString(R.string.gate_add)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(context.getString(R.string.gate_name_hint)) },
                    singleLine = true,
                )
            },
        )
    }
}
