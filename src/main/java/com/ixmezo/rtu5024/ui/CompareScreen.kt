/*
 * Shows the comparison between stored numbers and the device. The screen has a range picker, a
 * live sync progress card, a sync message, and the comparison report with one card per difference.
 * Report data comes from the view model's state flows, collected here so each emission recomposes
 * the screen. The range inputs and the pending cost dialog live in `MutableState` objects owned by
 * this function. The same objects are passed to the child content, so the children can write to
 * them and this screen recomposes and shows the dialog at its end.
 */
package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareScreen(viewModel: IxmezoViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val credentials by viewModel.credentials.collectAsState()
    val authorizedNumbers by viewModel.authorizedNumbers.collectAsState()
    val comparison by viewModel.comparison.collectAsState()
    val progress by viewModel.syncProgress.collectAsState()
    val message by viewModel.syncMessage.collectAsState()
    // The model's user capacity is the upper bound for both ends of the manual range.
    val maxUsers = credentials.model.maxUsers
    // The inputs are kept as raw strings so partly typed or blank text survives recomposition;
    // they are parsed into numbers below.
    val fromState = remember { mutableStateOf("1") }
    val toState = remember { mutableStateOf("10") }
    val fromInput by fromState
    val toInput by toState
    // Holds the dialog text and the action to run once the user confirms. Null means no dialog is
    // shown.
    val pendingCostConfirmationState = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    var pendingCostConfirmation by pendingCostConfirmationState

    // A non-numeric or blank field parses to null, which makes the range invalid rather than
    // throwing.
    val from = fromInput.toIntOrNull()
    val to = toInput.toIntOrNull()
    // The range must satisfy 1 ≤ from ≤ to ≤ maxUsers. For example, from "3" and to "2" fails
    // because 2 is not in 3..maxUsers. With a model whose maxUsers is 5, the default "10" also
    // fails until the user edits it.
    val rangeValid = from != null && to != null && from in 1..maxUsers &&
        to in from..maxUsers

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
                // `CompareCardContent` returns a content lambda, which is invoked with the card's
                // column scope as receiver. `rememberUpdatedState` wraps the numbers and progress
                // so callbacks created inside always read the latest values, not the ones from
                // when they were built.
                Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // The card offers the known slots and a manual range; both go through the cost
                    // confirmation below.
                    CompareCardContent(
                        context, rememberUpdatedState(authorizedNumbers), viewModel, rangeValid, from, to, maxUsers,
                        rememberUpdatedState(progress), pendingCostConfirmationState, fromState, toState
                    )(this)
                }
            }
            // This card only exists while a sync is running, that is, while progress is non-null.
            progress?.let { p ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The plural form is chosen by the total, and done and total fill the
                            // format arguments.
                            Text(context.resources.getQuantityString(R.plurals.sync_progress, p.total, p.done, p.total), fontWeight = FontWeight.SemiBold)
                            // The bar shows the fraction completed, for example 3 done of 12 gives
                            // 0.25.
                            LinearProgressIndicator(progress = { p.done.toFloat() / p.total }, modifier = Modifier.fillMaxWidth())
                            Button(onClick = { viewModel.cancelSync() }, modifier = Modifier.fillMaxWidth()) { Text(context.getString(R.string.sync_stop)) }
                        }
                    }
                }
            }
            // The message is a string resource id, resolved here and shown in the error colour.
            message?.let { item { Text(context.getString(it), color = MaterialTheme.colorScheme.error) } }
            // Copied to a local val so the null check below smart-casts. The delegated
            // `comparison` property cannot be smart-cast.
            val report = comparison
            if (report == null) {
                item {
                    Text(context.getString(R.string.compare_none), style = MaterialTheme.typography.bodyMedium)
                }
            } else {
                item {
                    // With no differences, a single card reports how many slots answered and that
                    // all of them match.
                    if (report.differences.isEmpty()) {
                        Card(shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                            Text(
                                context.getString(R.string.compare_all_match, report.answered),
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    } else {
                        Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The summary gives the answered count and the number of differing
                                // slots; the repair explanation follows beneath it.
                                Text(
                                    context.getString(R.string.compare_summary, report.answered, report.differences.size),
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
                // Items are keyed by slot position so each card keeps its state when the list
                // changes. `LazyColumn` requires these keys to be distinct, so positions must not
                // repeat within a report.
                items(report.differences, key = { it.position }) { difference ->
                    Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // Each difference card gets the current credentials and progress as
                        // updated state, plus the shared pending-confirmation state for its repair
                        // action.
                        CompareDifferenceContent(
                            difference, context, rememberUpdatedState(credentials), viewModel,
                            rememberUpdatedState(progress), pendingCostConfirmationState
                        )
                    }
                }

                item {
                    // `ClearComparisonAction` builds the click handler from the view model. The
                    // button is disabled while a sync is in progress so the report cannot be
                    // cleared mid-run.
                    Button(
                        onClick = ClearComparisonAction(viewModel),
                        enabled = progress == null,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(context.getString(R.string.compare_clear)) }
                }
            }
        }
    }

    // The dialog text and action are captured when a compare or repair button is tapped. Confirm
    // clears the state before running the action, so the dialog closes even if the action starts
    // another sync.
    pendingCostConfirmation?.let { (text, run) ->
        AlertDialog(
            onDismissRequest = { pendingCostConfirmation = null },
            confirmButton = {
                TextButton(onClick = { pendingCostConfirmation = null; run() }) { Text(context.getString(R.string.action_send_sms_now)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingCostConfirmation = null }) { Text(context.getString(R.string.action_cancel)) }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(context.getString(R.string.sms_cost_title)) },
            text = { Text(text) },
        )
    }
}
