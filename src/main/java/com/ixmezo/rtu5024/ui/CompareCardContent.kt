/*
 * Renders a compare card offering two actions: compare every known authorized number, or compare a
 * typed numeric range. Neither action calls the view model directly. Each one stores a cost
 * message and a callback in pendingCostConfirmation, so the confirmation step decides whether the
 * comparison runs. The range text lives in fromInput and toInput, but start, end and valid arrive
 * already computed, and this class never derives them from that text. Both buttons stay disabled
 * while progress holds a value.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.AuthorizedNumber

/**
 * Compare card content: compares either the known [numbers] or a manual [start]–[end] range,
 * each after the user confirms the SMS cost. The range fields only accept digits.
 */
internal class CompareCardContent(
    private val context: Context,
    private val numbers: State<List<AuthorizedNumber>>,
    private val viewModel: IxmezoViewModel,
    private val valid: Boolean,
    private val start: Int?,
    private val end: Int?,
    private val maxUsers: Int,
    private val progress: State<IxmezoViewModel.SyncProgress?>,
    private val pendingCostConfirmation: MutableState<Pair<String, () -> Unit>?>,
    private val fromInput: MutableState<String>,
    private val toInput: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CardHeading(Icons.Default.CompareArrows, context.getString(R.string.compare_title))
            Text(
                text = context.getString(R.string.compare_intro),
                style = MaterialTheme.typography.bodySmall,
            )
            // The click reads numbers.value when it fires, not when the lambda is remembered, so
            // the quoted count matches the list at that moment.
            TextButton(
                onClick = remember(context, numbers, viewModel) {
                    {
                        val message = context.resources.getQuantityString(
                            R.plurals.sync_known_cost_notice,
                            numbers.value.size,
                            numbers.value.size,
                        )
                        // This only queues the pair. compareKnownPositions runs only if whatever
                        // consumes pendingCostConfirmation invokes the lambda, and a second click
                        // before then replaces the queued pair.
                        pendingCostConfirmation.value = message to { viewModel.compareKnownPositions() }
                    }
                },
                enabled = numbers.value.isNotEmpty() && progress.value == null,
            ) {
                CompareSyncButtonLabel(context, numbers)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedTextField(
                    value = fromInput.value,
                    onValueChange = remember(maxUsers) {
                        { value ->
                            val maxDigits = maxUsers.toString().length
                            // maxDigits is the length of maxUsers written in decimal. For example,
                            // maxUsers 200 gives 3, so "199" is accepted and "1000" is rejected. A
                            // rejected edit leaves the field unchanged. An empty value passes
                            // because all() is true on an empty string, which lets the user clear
                            // the field.
                            if (value.length <= maxDigits && value.all { it.isDigit() }) {
                                fromInput.value = normalizeDigits(value)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    textStyle = LtrInputStyle(),
                    label = { FromFieldLabel(context) },
                )
                // This field applies the same digit and length filter as the "from" field, but
                // writes to toInput.
                OutlinedTextField(
                    value = toInput.value,
                    onValueChange = remember(maxUsers) {
                        { value ->
                            val maxDigits = maxUsers.toString().length
                            if (value.length <= maxDigits && value.all { it.isDigit() }) {
                                toInput.value = normalizeDigits(value)
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    textStyle = LtrInputStyle(),
                    label = { ToFieldLabel(context) },
                )
            }
            // This branch relies on valid implying that both start and end are non-null; otherwise
            // the !! throws. For example, start 5 and end 12 give 12 - 5 + 1 = 8 messages.
            Text(
                text = if (valid) {
                    context.resources.getQuantityString(
                        R.plurals.sync_range_sms_count,
                        end!! - start!! + 1,
                        end - start + 1,
                    )
                } else {
                    // maxUsers is passed as the format argument, so the invalid-range text can
                    // quote the upper limit.
                    context.getString(R.string.device_invalid_range, maxUsers)
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // The lambda is remembered on start and end, so a new range rebuilds it instead of
            // reusing stale bounds.
            Button(
                onClick = remember(end, start, context, viewModel) {
                    {
                        // These !! are reached only through a click, and the button is enabled
                        // only when valid is true.
                        val to = end!!
                        val from = start!!
                        val count = to - from + 1
                        // The count selects the plural form and is also the first format argument,
                        // followed by the from and to bounds, e.g. 8, 5, 12.
                        val message = context.resources.getQuantityString(
                            R.plurals.sync_range_cost_notice,
                            count,
                            count,
                            from,
                            to,
                        )
                        // The deferred call passes the start and end captured when this lambda was
                        // built, not values read when the user confirms.
                        pendingCostConfirmation.value = message to {
                            viewModel.compareRange(start, end)
                        }
                    }
                },
                enabled = valid && progress.value == null,
            ) {
                RangeSyncButtonLabel(context)
            }
        }
    }
}

@Composable
private fun CompareSyncButtonLabel(context: Context, numbers: State<List<AuthorizedNumber>>) {
    // The number of known entries serves both as the plural selector and as the value shown in the
    // label.
    Text(context.resources.getQuantityString(R.plurals.sync_known_slots, numbers.value.size, numbers.value.size))
}

@Composable
private fun FromFieldLabel(context: Context) {
    Text(context.getString(R.string.range_from))
}

@Composable
private fun ToFieldLabel(context: Context) {
    Text(context.getString(R.string.range_to))
}

@Composable
private fun RangeSyncButtonLabel(context: Context) {
    Text(context.getString(R.string.compare_start))
}
