/*
 * Builds the Overview tab from the view model's flows and routes every user action through a small
 * set of remembered flags. Most SMS-sending actions are not run on tap: the button stores a lambda
 * in confirmSms, the cost dialog shows it, and it runs only on Send. Setting edits go through the
 * editing pair, which opens ChoiceDialog or RelayTimeDialog; each dialog then calls either a local
 * "update…Manually" method or an SMS-sending view model method. Password change and factory reset
 * have their own flags and dialogs. The private helpers turn stored values, their sources and
 * timestamps into localized text.
 */
package com.ixmezo.rtu5024.ui

import android.Manifest
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.automirrored.filled.PhoneCallback
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.navigate
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date

/** The three settings that can be set by SMS or edited locally. */
private enum class Setting { CALLER_MODE, RELAY_TIME, NOTIFICATION }

/**
 * Overview tab: the SMS permission prompt while permissions are missing, the gate hero, opening,
 * the device settings with their stored state, health check and SIM balance.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OverviewRoute(
    viewModel: IxmezoViewModel,
    permissionLauncher: ActivityResultLauncher<Array<String>>,
    navController: NavHostController,
    permissionsGranted: Boolean,
) {
    val context = LocalContext.current
    // Each flow is collected as Compose state, so any new emission recomposes the whole route, and
    // the values read below are the latest ones at that recomposition.
    val credentials by viewModel.credentials.collectAsState()
    val state by viewModel.relayState.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val numbers by viewModel.authorizedNumbers.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    val pendingReply by viewModel.pendingReply.collectAsState()
    // The device model decides which controls appear below. Its supportsRelayControl,
    // supportsSettingQueries and supportsSmsReset flags gate chips, buttons and cards, and its
    // modern flag picks the dialog texts and the relay time range.
    val model = credentials.model
    // An SMS action waiting for the cost confirmation; it runs only on confirm.
    var confirmSms by remember { mutableStateOf<(() -> Unit)?>(null) }
    // The open setting dialog; the flag tells a local edit (true) from a set by SMS (false).
    var editing by remember { mutableStateOf<Pair<Setting, Boolean>?>(null) }
    // Shows the password dialog. Its text field state is remembered inside that dialog's if block,
    // so it is created fresh each time the dialog opens.
    var changingPassword by remember { mutableStateOf(false) }
    // Gates the reset confirmation. Reset uses its own warning dialog, not the shared SMS cost
    // dialog.
    var confirmReset by remember { mutableStateOf(false) }

    // Padding is applied after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The card stays visible as long as the caller passes false; this route never changes that
        // flag itself.
        if (!permissionsGranted) {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CardHeading(Icons.Default.Sms, context.getString(R.string.permission_sms_title))
                    Text(context.getString(R.string.permission_sms_message), style = MaterialTheme.typography.bodySmall)
                    // Asks for both SMS permissions in one launch; the result goes to whatever
                    // callback the launcher was registered with.
                    Button(onClick = {
                        permissionLauncher.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS))
                    }) { Text(context.getString(R.string.permission_grant)) }
                }
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(context.getString(R.string.overview_title), style = MaterialTheme.typography.headlineSmall)
            // numbers.size is passed twice: once to pick the plural form and once as the format
            // argument. For example, 1 selects the singular form filled with "1".
            Text(
                context.resources.getQuantityString(R.plurals.overview_numbers_stored, numbers.size, numbers.size),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The hero gets the same relayTimeText as the relay time card, so both show unknown,
        // latching or seconds the same way.
        GateHero(
            phone = credentials.phoneNumber,
            users = numbers.size,
            duration = relayTimeText(context, state.relayTimeSeconds),
            onUsers = { navigate(navController, "numbers") },
            modelName = model.name,
        )
        OpenGateCard(viewModel)
        // The remembered method: the widget opens the gate this way.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The call chip is always offered; a chip counts as selected only when it equals the
            // stored openMethod.
            FilterChip(
                selected = settings.openMethod == OpenMethod.CALL,
                onClick = { viewModel.setOpenMethod(OpenMethod.CALL) },
                label = { Text(context.getString(R.string.open_method_call)) },
            )
            // When the model lacks relay control, the SMS chip is not shown. If SMS is still the
            // stored method, neither chip appears selected.
            if (model.supportsRelayControl) {
                FilterChip(
                    selected = settings.openMethod == OpenMethod.SMS,
                    onClick = { viewModel.setOpenMethod(OpenMethod.SMS) },
                    label = { Text(context.getString(R.string.open_method_sms)) },
                )
            }
        }

        Text(context.getString(R.string.overview_device_settings_header), style = MaterialTheme.typography.titleLarge)
        // syncMessage holds a string resource id; when it is non-null, that text is shown in the
        // error color.
        syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
        // Only whether a reply is pending matters here; the pending value itself is not shown.
        if (pendingReply != null) {
            Text(context.getString(R.string.sync_waits_for_reply), color = MaterialTheme.colorScheme.primary)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Initialization goes through the cost dialog, because the tap only stores the action
            // in confirmSms.
            OutlinedButton(onClick = { confirmSms = { viewModel.initializeDevice() } }) {
                Text(context.getString(R.string.device_initialize))
            }
            // Opens the password dialog directly. Its Send button is the only confirmation step.
            OutlinedButton(onClick = { changingPassword = true }) {
                Text(context.getString(R.string.password_change_action))
            }
        }

        // onSet and onEditLocal open the same dialog; the boolean in the pair picks between
        // sending by SMS (false) and storing locally (true). onQuery goes through the cost dialog.
        SettingCard(
            icon = Icons.AutoMirrored.Filled.PhoneCallback,
            title = context.getString(R.string.caller_mode_title),
            value = context.getString(callerModeLabel(state.callerMode)),
            status = sourceText(context, state.callerModeSource, state.callerModeUpdatedAt),
            canQuery = model.supportsSettingQueries,
            onSet = { editing = Setting.CALLER_MODE to false },
            onQuery = { confirmSms = { viewModel.queryCallerMode() } },
            onEditLocal = { editing = Setting.CALLER_MODE to true },
        )
        SettingCard(
            icon = Icons.Default.Timer,
            title = context.getString(R.string.relay_time_title),
            value = relayTimeText(context, state.relayTimeSeconds),
            status = sourceText(context, state.relayTimeSource, state.relayTimeUpdatedAt),
            canQuery = model.supportsSettingQueries,
            onSet = { editing = Setting.RELAY_TIME to false },
            onQuery = { confirmSms = { viewModel.queryRelayTime() } },
            onEditLocal = { editing = Setting.RELAY_TIME to true },
        )
        // A null notificationEnabled shows as unknown through onOffLabel.
        SettingCard(
            icon = Icons.Default.NotificationsActive,
            title = context.getString(R.string.notification_title),
            value = context.getString(onOffLabel(state.notificationEnabled)),
            status = sourceText(context, state.notificationSource, state.notificationUpdatedAt),
            canQuery = model.supportsSettingQueries,
            onSet = { editing = Setting.NOTIFICATION to false },
            onQuery = { confirmSms = { viewModel.queryNotification() } },
            onEditLocal = { editing = Setting.NOTIFICATION to true },
        )

        // Relay on/off by SMS only where the model has the commands.
        if (model.supportsRelayControl) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CardHeading(Icons.Default.PowerSettingsNew, context.getString(R.string.relay_control_title))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both relay buttons only stage their command in confirmSms; nothing is
                        // sent until the cost dialog is confirmed.
                        Button(onClick = { confirmSms = { viewModel.relayOn() } }) {
                            Text(context.getString(R.string.relay_switch_on))
                        }
                        OutlinedButton(onClick = { confirmSms = { viewModel.relayOff() } }) {
                            Text(context.getString(R.string.relay_switch_off))
                        }
                    }
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CardHeading(Icons.Default.SignalCellularAlt, context.getString(R.string.signal_title))
                // The last signal reply is shown as stored, without parsing; null means no reply
                // has been recorded.
                val signal = state.lastSignalRaw
                Text(
                    if (signal == null) {
                        context.getString(R.string.signal_not_queried)
                    } else {
                        // A missing timestamp becomes an empty string, so the template still gets
                        // both of its format arguments.
                        context.getString(
                            R.string.signal_last_reply,
                            signal,
                            state.lastSignalUpdatedAt?.let { dateTimeText(context, it) }.orEmpty(),
                        )
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Unlike the setting queries, this button does not depend on
                // supportsSettingQueries.
                OutlinedButton(onClick = { confirmSms = { viewModel.querySignalStrength() } }) {
                    Text(context.getString(R.string.signal_query))
                }
            }
        }

        // Only the RTU5024 profile has a reset command.
        if (model.supportsSmsReset) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CardHeading(Icons.Default.RestartAlt, context.getString(R.string.factory_reset_title))
                    Text(context.getString(R.string.factory_reset_description), style = MaterialTheme.typography.bodySmall)
                    // The error-colored button only raises confirmReset; the reset is sent from
                    // that dialog's confirm button.
                    OutlinedButton(
                        onClick = { confirmReset = true },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) { Text(context.getString(R.string.factory_reset_action)) }
                }
            }
        }

        // The health and SIM cards read what they need from the view model themselves.
        HealthCard(viewModel)
        SimBalanceCard(viewModel)
    }

    // Composed after the Column, so the dialog depends only on state and not on scroll position.
    // Only one pending action is held; confirmSms is cleared before action() runs, so the dialog
    // closes before the view model call.
    confirmSms?.let { action ->
        AlertDialog(
            onDismissRequest = { confirmSms = null },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(context.getString(R.string.sms_cost_title)) },
            text = { Text(context.getString(R.string.sms_cost_general)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmSms = null
                    action()
                }) { Text(context.getString(R.string.action_send)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSms = null }) { Text(context.getString(R.string.action_cancel)) }
            },
        )
    }

    // close() resets editing to null. Every confirm callback calls it first, so the dialog leaves
    // composition before the view model is called.
    editing?.let { (setting, local) ->
        val close = { editing = null }
        when (setting) {
            // Only the two known modes are offered. An unknown stored mode gives no preselection,
            // so confirm stays disabled until the user picks one.
            Setting.CALLER_MODE -> ChoiceDialog(
                context = context,
                title = context.getString(R.string.caller_mode_title),
                message = if (local) context.getString(R.string.caller_mode_edit_local_message) else context.getString(R.string.sms_cost_general),
                options = listOf(CallerMode.NUR_AUTORISIERTE, CallerMode.ALLE),
                initial = state.callerMode.takeIf { it != CallerMode.UNBEKANNT },
                label = { context.getString(callerModeLabel(it)) },
                local = local,
                onDismiss = close,
            ) { mode ->
                close()
                // local is checked first, so a local edit never sends an SMS, whichever mode was
                // chosen.
                when {
                    local -> viewModel.updateCallerModeManually(mode)
                    mode == CallerMode.ALLE -> viewModel.setAllowAllCallers()
                    else -> viewModel.setAllowOnlyAuthorized()
                }
            }

            // Three messages: local edits explain the local save, modern models get the device
            // notification note, and all other models get the SMS cost text.
            Setting.NOTIFICATION -> ChoiceDialog(
                context = context,
                title = context.getString(R.string.notification_title),
                message = if (local) {
                    context.getString(R.string.notification_edit_local_message)
                } else if (model.modern) {
                    context.getString(R.string.device_notifications_note)
                } else {
                    context.getString(R.string.sms_cost_general)
                },
                options = listOf(true, false),
                initial = state.notificationEnabled,
                label = { context.getString(onOffLabel(it)) },
                local = local,
                onDismiss = close,
            ) { enabled ->
                close()
                when {
                    local -> viewModel.updateNotificationManually(enabled)
                    enabled -> viewModel.enableNotification()
                    else -> viewModel.disableNotification()
                }
            }

            // The model is passed on so the dialog can pick its allowed maximum.
            Setting.RELAY_TIME -> RelayTimeDialog(context, model, state.relayTimeSeconds, local, close) { seconds ->
                close()
                // Both branches receive the same validated seconds value; only the destination
                // differs.
                if (local) viewModel.updateRelayTimeManually(seconds) else viewModel.setRelayTime(seconds)
            }
        }
    }

    if (changingPassword) {
        // Each edit passes through normalizeDigits before it is stored.
        var newPassword by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { changingPassword = false },
            title = { Text(context.getString(R.string.password_new_title)) },
            text = {
                OutlinedTextField(
                    value = newPassword,
                    onValueChange = { newPassword = normalizeDigits(it) },
                    label = { Text(context.getString(R.string.setup_password)) },
                    supportingText = { Text(context.getString(R.string.password_four_digits)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textStyle = LtrInputStyle(),
                )
            },
            confirmButton = {
                // The stored password changes only when the relay confirms the new one.
                TextButton(
                    onClick = {
                        changingPassword = false
                        viewModel.changePassword(newPassword.trim())
                    },
                    enabled = newPassword.trim().length == 4,
                ) { Text(context.getString(R.string.action_send)) }
            },
            dismissButton = {
                TextButton(onClick = { changingPassword = false }) { Text(context.getString(R.string.action_cancel)) }
            },
        )
    }

    if (confirmReset) {
        // Confirm clears the flag before sendReset, so the dialog closes first. A dismiss or
        // Cancel sends nothing.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(context.getString(R.string.factory_reset_confirm_title)) },
            text = { Text(context.getString(R.string.factory_reset_confirm_message)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    viewModel.sendReset()
                }) { Text(context.getString(R.string.factory_reset_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text(context.getString(R.string.action_cancel)) }
            },
        )
    }
}

/** One device setting: its stored value, where that value came from, and set / query / edit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingCard(
    icon: ImageVector,
    title: String,
    value: String,
    status: String,
    canQuery: Boolean,
    onSet: () -> Unit,
    onQuery: () -> Unit,
    onEditLocal: () -> Unit,
) {
    // Reads the context itself for its button labels; title, value and status arrive already
    // localized.
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(icon, title)
            // The value is emphasized in the primary color, and the source line below it is small
            // text.
            Text(value, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Text(status, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Setting by SMS and local editing are offered on every card; only the query
                // button depends on canQuery.
                Button(onClick = onSet) { Text(context.getString(R.string.action_set_sms)) }
                // Modern models have no query commands.
                if (canQuery) {
                    OutlinedButton(onClick = onQuery) { Text(context.getString(R.string.action_query_sms)) }
                }
                TextButton(onClick = onEditLocal) { Text(context.getString(R.string.action_edit_local)) }
            }
        }
    }
}

/** Picks one of [options]; sends it by SMS, or with [local] only stores it. */
@Composable
private fun <T> ChoiceDialog(
    context: Context,
    title: String,
    message: String,
    options: List<T>,
    initial: T?,
    label: (T) -> String,
    local: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (T) -> Unit,
) {
    // remember has no key, so if initial changes while the dialog is open, the current choice is
    // kept.
    var choice by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(message, style = MaterialTheme.typography.bodySmall)
                // Each row is selected by equality with choice; tapping a row only changes choice,
                // and nothing is sent until confirm.
                options.forEach { option ->
                    ChoiceRow(label(option), null, selected = choice == option) { choice = option }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { choice?.let(onConfirm) }, enabled = choice != null) {
                // The confirm label tells the user whether the choice is saved locally or sent.
                Text(context.getString(if (local) R.string.action_save_local else R.string.action_send))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(context.getString(R.string.action_cancel)) } },
    )
}

/**
 * New relay time in seconds; 0 latches. The legacy command carries half seconds in two digits
 * (up to 49.5 s), the modern one whole seconds in three (up to 999 s).
 */
@Composable
private fun RelayTimeDialog(
    context: Context,
    model: DeviceModel,
    current: Double?,
    local: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Double) -> Unit,
) {
    // Formats the prefilled value in the app's locale, as relayTimeText does; it is remembered per
    // context.
    val format = remember(context) { NumberFormat.getNumberInstance(context.appLocale()) }
    // Prefills the current relay time, or an empty field when it is unknown. The text is
    // remembered once and is not updated if current changes.
    var text by remember { mutableStateOf(current?.let { format.format(it) }.orEmpty()) }
    // The range depends on the model: 0 to 999 seconds for modern models, 0 to 49.5 otherwise.
    val max = if (model.modern) 999.0 else 49.5
    // seconds is null when the text does not parse or falls outside the range. For example, "50"
    // on a legacy model gives 50.0, which is above 49.5, so it is rejected; "999" on a modern
    // model is accepted.
    val seconds = parseSecondsInput(text)?.takeIf { it in 0.0..max }
    // isError also needs non-blank text, so an empty field shows no error even though Send is
    // disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.getString(if (local) R.string.relay_time_title else R.string.relay_time_new)) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text(context.getString(R.string.relay_time_input_label)) },
                supportingText = { Text(context.getString(R.string.relay_time_range_hint)) },
                isError = text.isNotBlank() && seconds == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                textStyle = LtrInputStyle(),
            )
        },
        confirmButton = {
            TextButton(onClick = { seconds?.let(onConfirm) }, enabled = seconds != null) {
                // The same wording switch as in ChoiceDialog.
                Text(context.getString(if (local) R.string.action_save_local else R.string.action_send))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(context.getString(R.string.action_cancel)) } },
    )
}

/**
 * The when covers every CallerMode value, so a new enum constant fails to compile until it is
 * given a label.
 */
private fun callerModeLabel(mode: CallerMode): Int = when (mode) {
    CallerMode.ALLE -> R.string.caller_mode_all
    CallerMode.NUR_AUTORISIERTE -> R.string.caller_mode_authorized_only
    CallerMode.UNBEKANNT -> R.string.state_unknown
}

/**
 * null stands for a value that has not been learned yet and maps to unknown.
 */
private fun onOffLabel(enabled: Boolean?): Int = when (enabled) {
    true -> R.string.state_on
    false -> R.string.state_off
    null -> R.string.state_unknown
}

/** Relay time as shown: unknown, latching (0) or the seconds in the app's locale. */
private fun relayTimeText(context: Context, seconds: Double?): String = when (seconds) {
    // null means no known time, shown as unknown.
    null -> context.getString(R.string.relay_time_unknown)
    // Only an exact 0.0 counts as latching. Any other value, for example 2.5, is formatted in the
    // app locale into the seconds template.
    0.0 -> context.getString(R.string.relay_time_latching)
    else -> context.getString(
        R.string.unit_seconds_short,
        NumberFormat.getNumberInstance(context.appLocale()).format(seconds),
    )
}

/** Who set a value (device reply, app, unknown) and, when known, since when. */
private fun sourceText(context: Context, source: ValueSource, updatedAt: Long?): String {
    // DEVICE reads as confirmed by a reply, APP as set by the app and still pending, UNKNOWN as
    // unknown.
    val label = context.getString(
        when (source) {
            ValueSource.DEVICE -> R.string.source_device_confirmed
            ValueSource.APP -> R.string.source_app_pending
            ValueSource.UNKNOWN -> R.string.source_unknown
        },
    )
    // Without a timestamp only the label is returned; with one, the label and the formatted time
    // fill status_with_time.
    return if (updatedAt == null) label else context.getString(R.string.status_with_time, label, dateTimeText(context, updatedAt))
}

/**
 * Formats epoch milliseconds with short date and time styles in the app's locale, not the system
 * default.
 */
private fun dateTimeText(context: Context, millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.appLocale()).format(Date(millis))
