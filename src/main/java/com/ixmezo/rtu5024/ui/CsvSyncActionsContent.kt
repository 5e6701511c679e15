/*
 * Renders the panel for CSV-driven sync and switches between two views on config.value.enabled.
 * When sync is off, it lists each missing prerequisite: caller mode, exact-alarm permission and
 * SMS permission. It also offers a confirm button that unlocks only once every condition holds.
 * When sync is on, it shows the status, the counts, the last check time, and buttons that call
 * controller.syncNow and controller.disable. All inputs arrive as Compose State holders, so any
 * change to them recomposes the panel.
 */
package com.ixmezo.rtu5024.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.csv.CsvController
import com.ixmezo.rtu5024.csv.CsvSyncConfig
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.sms.SmsMode
import java.text.DateFormat
import java.util.Date

/**
 * previewValid and rangeValid are only used to gate the confirm button. alarm, sms and credentials
 * are only read here; nothing in this function writes them after a launcher returns. The function
 * writes accepted and consent only when the confirm button is clicked.
 */
@Composable
@Suppress("LongParameterList")
fun CsvSyncActionsContent(
    context: Context,
    alarmLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    smsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    previewValid: Boolean,
    rangeValid: Boolean,
    controller: CsvController,
    config: State<CsvSyncConfig>,
    relay: State<RelayStateEntity>,
    alarm: MutableState<Boolean>,
    sms: MutableState<Boolean>,
    credentials: State<RelayCredentials>,
    accepted: MutableState<Boolean>,
    consent: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading reflects only the enabled flag, not the sync status shown further down.
        Text(
            context.getString(
                if (config.value.enabled) {
                    R.string.csv_enabled
                } else {
                    R.string.csv_off
                },
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        if (!config.value.enabled) {
            // This warning uses the same caller-mode test that canConfirm requires. While it is
            // visible, the confirm button stays disabled.
            if (relay.value.callerMode != CallerMode.NUR_AUTORISIERTE) {
                Text(
                    context.getString(
                        R.string.expiry_mode_required,
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The grant button disappears once alarm.value becomes true. It needs no version check
            // to be shown, only to act.
            if (!alarm.value) {
                TextButton(
                    onClick = {
                        // The exact-alarm settings screen only exists from Android 12 on
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Below Android 12 the click does nothing, so the button stays visible
                            // without effect.
                            alarmLauncher.launch(
                                Intent(
                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        }
                    },
                ) {
                    AlarmPermissionLabel(context)
                }
            }
            // This check comes before the sms check, so in manual mode the notice replaces the
            // grant button whatever sms holds. canConfirm does not read SmsMode.manual.
            if (SmsMode.manual) {
                Text(
                    context.getString(R.string.csv_manual_unavailable),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (!sms.value) {
                TextButton(onClick = { smsLauncher.launch(Manifest.permission.SEND_SMS) }) {
                    SmsPermissionLabel(context)
                }
            }
            // All six conditions must hold. For example, with every permission granted and the
            // mode set, but credentials not configured, the confirm button stays disabled.
            val canConfirm =
                previewValid &&
                    rangeValid &&
                    alarm.value &&
                    sms.value &&
                    relay.value.callerMode == CallerMode.NUR_AUTORISIERTE &&
                    credentials.value.isConfigured()
            // Clicking leaves config untouched. It clears accepted and raises consent, leaving the
            // actual enabling to whatever observes those two flags.
            Button(
                onClick = {
                    accepted.value = false
                    consent.value = true
                },
                enabled = canConfirm,
            ) {
                ConfirmLabel(context)
            }
        } else {
            // Status is matched as an exact string. Any other value, including a differently cased
            // one such as "ok", falls through to csv_error.
            Text(
                context.getString(
                    when (config.value.status) {
                        "READY" -> R.string.csv_ready
                        "RUNNING" -> R.string.csv_running
                        "OK" -> R.string.csv_ok
                        "NETWORK" -> R.string.csv_network
                        "INVALID" -> R.string.csv_invalid
                        "BLOCKED" -> R.string.csv_blocked
                        else -> R.string.csv_error
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // granted, updated and conflicts fill the csv_report placeholders in that order, so
            // the resource's format arguments must follow it.
            Text(
                context.getString(
                    R.string.csv_report,
                    config.value.granted,
                    config.value.updated,
                    config.value.conflicts,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // A lastCheckedMillis of zero or less counts as never checked, so the line is hidden.
            if (config.value.lastCheckedMillis > 0L) {
                // lastCheckedMillis is read as epoch milliseconds by Date and is shown with short date and
                // time in the app locale.
                Text(
                    context.getString(
                        R.string.csv_checked,
                        DateFormat.getDateTimeInstance(
                            DateFormat.SHORT,
                            DateFormat.SHORT,
                            appLocale(context),
                        ).format(Date(config.value.lastCheckedMillis)),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // While status is exactly "RUNNING" this button is disabled. Any other status,
            // including an unknown one, enables it.
            OutlinedButton(
                onClick = controller::syncNow,
                enabled = config.value.status != "RUNNING",
            ) {
                RunButtonLabel(context)
            }
            // Unlike the run button, disable is offered in every status, including while a run is
            // shown.
            TextButton(onClick = controller::disable) {
                StopButtonLabel(context)
            }
        }
        // This notice sits outside both branches, so it shows whether sync is on or off.
        Text(
            context.getString(
                R.string.csv_disable_notice,
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Each label helper resolves a single string resource through the passed context rather than
 * through a composition-local resource lookup.
 */
@Composable
private fun AlarmPermissionLabel(context: Context) {
    Text(context.getString(R.string.expiry_open_permissions))
}

@Composable
private fun SmsPermissionLabel(context: Context) {
    Text(context.getString(R.string.permission_grant))
}

@Composable
private fun ConfirmLabel(context: Context) {
    Text(context.getString(R.string.csv_enable))
}

@Composable
private fun RunButtonLabel(context: Context) {
    Text(context.getString(R.string.csv_run))
}

/**
 * This labels the button wired to controller.disable, which is shown only while sync is enabled.
 */
@Composable
private fun StopButtonLabel(context: Context) {
    Text(context.getString(R.string.csv_disable))
}
