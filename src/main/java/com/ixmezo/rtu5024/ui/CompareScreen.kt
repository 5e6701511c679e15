package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel

@Composable
fun CompareScreen(viewModel: IxmezoViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val credentials by viewModel.credentials.collectAsState()
    val authorizedNumbers by viewModel.authorizedNumbers.collectAsState()
    val comparison by viewModel.comparison.collectAsState()
    val progress by viewModel.syncProgress.collectAsState()
    val message by viewModel.syncMessage.collectAsState()
    val maxUsers = credentials.model.maxUsers
    // These defaults form a valid range only when maxUsers is at least 10.
    var fromInput by remember { mutableStateOf("1") }
    var toInput by remember { mutableStateOf("10") }
    var repairConfirmation by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    val from = fromInput.toIntOrNull()
    val to = toInput.toIntOrNull()
    // A blank or non-numeric field parses to null and makes the range invalid. The range 1..10
    // passes with maxUsers 200. The range 10..5 fails because 5 is not in 10..200. If from exceeds
    // maxUsers, both checks fail.
    val rangeValid = from != null && to != null && from in 1..maxUsers &&
        to in from..maxUsers

    // Slot numbers are zero-padded to the model's slot digit count
    fun slot(position: Int) = position.toString().padStart(credentials.model.slotDigits, '0')

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.getString(R.string.compare_title)) },
                navigationIcon = { BackButton(onBack) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(context.getString(R.string.compare_intro), style = MaterialTheme.typography.bodySmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Editing either bound discards the current report, so a shown report
                            // always matches the range in the fields. An empty field is not marked
                            // as an error, but the run button still stays disabled.
                            OutlinedTextField(
                                value = fromInput,
                                onValueChange = { fromInput = it; viewModel.clearComparison() },
                                label = { Text(context.getString(R.string.compare_from)) },
                                isError = fromInput.isNotEmpty() && (from == null || from !in 1..maxUsers || to?.let { end -> from > end } == true),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            OutlinedTextField(
                                value = toInput,
                                onValueChange = { toInput = it; viewModel.clearComparison() },
                                label = { Text(context.getString(R.string.compare_to)) },
                                isError = toInput.isNotEmpty() && (to == null || to !in 1..maxUsers || from?.let { start -> to < start } == true),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                        }
                        // While a sync is in progress, the run button is replaced by a cancel
                        // button, so a second comparison cannot be started on top of it.
                        if (progress != null) {
                            Button(
                                onClick = { viewModel.cancelSync() },
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(context.getString(R.string.cancel_sync)) }
                        } else {
                            // Because the button is enabled only when rangeValid holds, the 0
                            // fallbacks are never sent. Comparing also needs at least one
                            // authorized number. Any pending repair dialog is dropped, because the
                            // new report may not contain its difference.
                            Button(
                                onClick = {
                                    repairConfirmation = null
                                    viewModel.compareRange(from ?: 0, to ?: 0)
                                },
                                enabled = rangeValid && authorizedNumbers.isNotEmpty(),
                                modifier = Modifier.fillMaxWidth()
                            ) { Text(context.getString(R.string.compare_run)) }
                        }
                    }
                }
            }
            progress?.let { p ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(context.getString(R.string.compare_progress, p.done, p.total), fontWeight = FontWeight.SemiBold)
                            // The bar shows done/total. For example, 3 of 12 gives 0.25.
                            LinearProgressIndicator(progress = { p.done.toFloat() / p.total.toFloat() }, modifier = Modifier.fillMaxWidth())
                            Button(onClick = { viewModel.cancelSync() }, modifier = Modifier.fillMaxWidth()) { Text(context.getString(R.string.cancel_sync)) }
                        }
                    }
                }
            }
            // The message is a string resource id, not literal text.
            message?.let { item { Text(context.getString(it), color = MaterialTheme.colorScheme.error) } }
            val report = comparison
            if (report == null) {
                item {
                    Text(context.getString(R.string.compare_hint), style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                item {
                    if (report.differences.isEmpty()) {
                        Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                            Text(
                                context.getString(R.string.compare_empty, report.checked),
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    } else {
                        Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    context.getString(R.string.compare_summary, report.checked, report.differences.size),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Text(
                                    context.getString(R.string.compare_repair_explain),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // Lazy list keys must be unique, so each difference position may appear only once
                // in a report. A duplicate position makes Compose throw.
                items(report.differences, key = { it.position }) { difference ->
                    Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Slot numbers are padded as in slot(). For example, with 4 digits,
                            // position 7 shows as "0007".
                            Text(
                                context.getString(R.string.compare_slot, slot(difference.position)),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // Only the entries that are present are listed. A null relay or mobile
                            // value prints no line.
                            difference.relay?.let { value -> Text("${context.getString(R.string.relay_entry)}: $value") }
                            difference.mobile?.let { value -> Text("${context.getString(R.string.mobile_entry)}: $value") }
                            // The SMS estimate is 6 plus 2 for each non-blank comma-separated
                            // mobile entry. For example, "a,b" gives 6 + 2·2 = 10. A null or empty
                            // mobile value gives 6, because splitting "" yields one blank part.
                            // The button stays disabled while a sync is running.
                            Button(
                                onClick = {
                                    val smsCount = 6 + 2 * difference.mobile.orEmpty().split(',').count { it.isNotBlank() }
                                    repairConfirmation = context.getString(R.string.compare_repair_confirm, slot(difference.position), smsCount) to {
                                        viewModel.repairDifference(difference)
                                    }
                                },
                                enabled = progress == null,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(context.getString(R.string.compare_repair)) }
                        }
                    }
                }

                // This button appears whenever a report exists, even one without differences. It
                // is disabled while a sync is running.
                item {
                    Button(
                        onClick = { viewModel.removeAll() },
                        enabled = progress == null,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(context.getString(R.string.compare_delete_relay_user)) }
                }
            }
        }
    }

    // The dialog text and action are captured when the repair button is tapped. Confirm clears the
    // state before running the action, so the dialog closes even if the repair starts another
    // sync.
    repairConfirmation?.let { (text, run) ->
        AlertDialog(
            onDismissRequest = { repairConfirmation = null },
            confirmButton = {
                TextButton(onClick = { repairConfirmation = null; run() }) { Text(context.getString(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { repairConfirmation = null }) { Text(context.getString(R.string.dismiss)) }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(context.getString(R.string.sms_cost_title)) },
            text = { Text(text) },
        )
    }
}
