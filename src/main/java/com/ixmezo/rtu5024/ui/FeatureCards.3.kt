package com.ixmezo.rtu5024.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.data.OpenMethod

/** Card with controls to open the gate by call or SMS. */
@Composable
fun OpenGateCard(viewModel: IxmezoViewModel) {
    val credentials by viewModel.credentials.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val result by viewModel.openResult.collectAsState()
    val context = LocalContext.current
    // Only a granted permission retries the call. SMS never goes through this launcher.
    val callPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) viewModel.openGate(OpenMethod.CALL) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CardHeading(Icons.Default.Call, context.getString(R.string.open_title))
            Button(
                onClick = { viewModel.openGate(OpenMethod.CALL) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text(context.getString(R.string.open_call)) }
            // SMS opening is offered only for models that support relay control.
            if (credentials.model.supportsRelayControl) {
                OutlinedButton(
                    onClick = { viewModel.openGate(OpenMethod.SMS) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(context.getString(R.string.open_sms)) }
            }
            Text(
                text = context.getString(R.string.open_call_hint),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = context.getString(R.string.open_quick_method),
                style = MaterialTheme.typography.labelLarge,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each slot saves its channel with both program flags off, then opens by call. The
                // save comes before the open.
                RELAYS.forEach { /* slot buttons */ relay ->
                    Button(
                        onClick = {
                            viewModel.saveSettings(
                                secondsInProgram = false,
                                phoneInProgram = false,
                                relayChannel = relay,
                            )
                            viewModel.openGate(OpenMethod.CALL)
                        },
                        enabled = (settings.relayChannel == relay || settings.useRelay1Call) &&
                            !settings.relayActive,
                        modifier = Modifier.defaultMinSize(minHeight = 44.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) {
                        Text(relaySlotText(relay, credentials.model.interlockEnabled))
                    }
                }
            }
            Text(
                text = context.getString(R.string.open_widget_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The result is cleared before the permission request so that this effect does not fire again
    // for the same value and no dialog appears for it. If permission is denied, nothing further is
    // shown.
    LaunchedEffect(result) {
        if (result == GateActions.Result.NEEDS_CALL_PERMISSION) {
            viewModel.clearOpenResult()
            callPermission.launch(Manifest.permission.CALL_PHONE)
        }
    }
    // NEEDS_CALL_PERMISSION is handled by the effect above, so it never opens a dialog here.
    result?.takeIf { it != GateActions.Result.NEEDS_CALL_PERMISSION }?.let { openResult ->
        val messageRes = when (openResult) {
            GateActions.Result.STARTED -> R.string.open_started
            GateActions.Result.NOT_CONFIGURED -> R.string.open_not_configured
            GateActions.Result.NEEDS_SMS_PERMISSION -> R.string.sms_not_sent_permission
            else -> R.string.open_sms_unsupported
        }
        // Dismissing or confirming clears the result, which is what removes the dialog.
        AlertDialog(
            onDismissRequest = viewModel::clearOpenResult,
            confirmButton = {
                TextButton(onClick = viewModel::clearOpenResult) { Text(context.getString(R.string.open_dismiss)) }
            },
            text = { Text(context.getString(messageRes)) },
        )
    }
}
