package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.Gate
import kotlinx.coroutines.launch

// Gate removal button, which opens a confirmation dialog
// before the selected gate is deleted. The default gate cannot be removed.
@Composable
fun GateRemoveButton(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val gates by viewModel.gates.collectAsState()
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    // The default gate gets no button and no dialog, so it can never be removed from here.
    if (viewModel.gate == "default") return
    OutlinedButton(
        onClick = { confirm = true },
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        // No description, because the text label beside it already names the action.
        Icon(Icons.Filled.DeleteOutline, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(context.getString(R.string.gate_delete))
    }
    if (confirm) {
        // gate is null when the selected id is missing from the collected list; gateName receives
        // it as is.
        val gate = gates.firstOrNull { it.id == viewModel.gate }
        val name = gateName(gate, gates)
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(context.getString(R.string.gate_delete)) },
            text = { Text(context.getString(R.string.gate_delete_confirm, name)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch {
                        // The id is read when the coroutine runs, not when the dialog opened. The
                        // scope is tied to this composable, so leaving the screen cancels an
                        // unfinished removal.
                        viewModel.removeGate(viewModel.gate)
                    }
                }) { Text(context.getString(R.string.gate_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(context.getString(R.string.gate_delete)) }
            },
        )
    }
}
