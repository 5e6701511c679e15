/*
 * Builds the Compose cards and controls of a gate's screen. Each one reads view model state flows
 * through collectAsState and sends user choices back through view model calls. Gate switching and
 * removal act on the view model's current gate id. The open, health, SIM balance, detection and
 * backup cards render status from that state, and each opens an AlertDialog governed by a local
 * boolean or nullable flag. Permissions go through activity result launchers: a
 * NEEDS_CALL_PERMISSION result from an open attempt starts a CALL_PHONE request, and choices that
 * arm reminders ask for POST_NOTIFICATIONS. Backup export asks for a password and then opens the
 * document picker, while import opens the picker first and asks for the password after.
 */
package com.ixmezo.rtu5024.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.Gate
import com.ixmezo.rtu5024.data.GateSettings
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.health.HealthPolicy
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.i18n.ltr
import com.ixmezo.rtu5024.sms.FamilyDetection
import java.text.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Falls back to a numbered default name when the gate has no usable name of its own.
@Composable
fun gateName(gate: Gate?, gates: List<Gate>): String {
    val context = LocalContext.current
    val name = gate?.name
    // A null gate and a name that isNullOrBlank both take the fallback, so a name of only spaces
    // counts as missing.
    return if (gate != null && !name.isNullOrBlank()) {
        name
    } else {
        // The number is the gate's 1-based list position, so a blank-named gate at index 2 shows
        // as number 3. For a null gate or one absent from the list, indexOf gives −1,
        // coerceAtLeast lifts it to 0, and the label shows number 1.
        context.getString(R.string.gate_default_name, gates.indexOf(gate).coerceAtLeast(0) + 1)
    }
}

/**
 * Formats epoch milliseconds as a short date plus a short time in the given locale. A new
 * DateFormat is built on each call, and it starts in the JVM default time zone.
 */
private fun dateTime(millis: Long, locale: Locale): String {
    val formatter = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        locale,
    )
    return formatter.format(Date(millis))
}

// Gate switcher: a text button that shows the current gate, a dropdown menu to pick
// another gate or add one, and a dialog to name a new gate.
@Composable
fun GateSwitcher(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val gates by viewModel.gates.collectAsState()            // StateFlow → Liste
    // Null when the view model's gate id matches no listed gate; gateName then shows the number 1
    // fallback in the button.
    val current = gates.firstOrNull { it.id == viewModel.gate }
    // Menu and add dialog visibility are kept in plain remember, so both reset when the switcher
    // leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    var addOpen by remember { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {             // Dropdown dockt an den Knopf an
        // The label is cut to one ellipsized line, so a long gate name cannot push the arrow icon
        // out of the button.
        TextButton(onClick = { menuOpen = true }) {
            Text(
                gateName(current, gates),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // This icon carries the only accessibility text of the switcher button.
            Icon(Icons.Default.ArrowDropDown, contentDescription = context.getString(R.string.gate_switch))
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Items follow the order of the gates list, which is also the order gateName numbers
            // them by. The current gate gets a check mark, other gates with a license get a router
            // icon, and the rest get no icon.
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
            // One click closes the menu and opens the add dialog, so the two are never shown
            // together.
            DropdownMenuItem(
                text = { Text(context.getString(R.string.gate_add)) },
                onClick = { menuOpen = false; addOpen = true },
                leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
            )
        }
    }

    if (addOpen) {
        // The name is remembered inside the if, so the field starts empty each time the dialog
        // opens and typed text is dropped on cancel.
        var name by remember { mutableStateOf("") }
        // Confirm passes the name exactly as typed, blank included; a blank-named gate is later
        // shown with its numbered fallback through gateName.
        AlertDialog(
            onDismissRequest = { addOpen = false },
            confirmButton = {
                TextButton(
                    onClick = { addOpen = false; viewModel.addGate(name) },
                ) { Text(context.getString(R.string.gate_add)) }
            },
            dismissButton = {
                TextButton(onClick = { addOpen = false }) { Text(context.getString(R.string.action_cancel)) }
            },
            title = { Text(context.getString(R.string.gate_add)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(context.getString(R.string.gate_name)) },
                    singleLine = true,
                )
            },
        )
    }
}

// Gate removal button, which opens a confirmation dialog
// before the selected gate is deleted. The default gate cannot be removed.
@Composable
fun GateRemoveButton(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val gates by viewModel.gates.collectAsState()
    // Scope in which the confirm click runs deleteGate.
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    // Returns before drawing anything for the default gate, so that gate never offers a delete
    // button or dialog.
    if (viewModel.gate == DEFAULT_GATE) return
    OutlinedButton(
        onClick = { confirm = true },
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        Icon(Icons.Filled.DeleteOutline, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(context.getString(R.string.gate_delete))
    }
    if (confirm) {
        // Looked up when the dialog composes, so the prompt names the gate that is current at that
        // moment.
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
                        // deleteGate removes this view model's gate. The scope is tied to this
                        // composable, so leaving the screen cancels an unfinished removal.
                        viewModel.deleteGate()
                    }
                }) { Text(context.getString(R.string.gate_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(context.getString(R.string.action_cancel)) }
            },
        )
    }
}

// These relays have one relay: the quick row offers that one slot. It is relay 1, every call
// switches it, and nothing here tracks it as held on; the model has no interlock.
private val RELAYS = listOf(1)
private val GateSettings.relayChannel: Int get() = 1
private val GateSettings.useRelay1Call: Boolean get() = true
private val GateSettings.relayActive: Boolean get() = false
private val DeviceModel.interlockEnabled: Boolean get() = false

/** Label of a quick slot: with one relay, its button opens by call. */
@Composable
private fun relaySlotText(relay: Int, interlock: Boolean): String = stringResource(R.string.open_method_call)

/** Card with controls to open the gate by call or SMS. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OpenGateCard(viewModel: IxmezoViewModel) {
    // Three flows drive the card: credentials decide whether the SMS button shows, settings feed
    // the quick slot, and openResult drives both the permission request and the result dialog.
    val credentials by viewModel.credentials.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val result by viewModel.openResult.collectAsState()
    val context = LocalContext.current
    // Only a grant retries the open by call; a denial leaves the card unchanged and shows no
    // message.
    val callPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) viewModel.openGate(OpenMethod.CALL) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CardHeading(Icons.Default.Call, context.getString(R.string.open_title))
            // The call button is always shown; the tap only hands the method to openGate, and its
            // outcome arrives later through openResult.
            Button(
                onClick = { viewModel.openGate(OpenMethod.CALL) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            ) { Text(context.getString(R.string.open_by_call)) }
            // Opening by SMS is offered only when the credentials' model reports relay control
            // support.
            if (credentials.model.supportsRelayControl) {
                OutlinedButton(
                    onClick = { viewModel.openGate(OpenMethod.SMS) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(context.getString(R.string.open_by_sms)) }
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
                // One button per RELAYS entry. A tap first saves the slot as the relay channel
                // with both program flags off, then starts an open by call. With the getters
                // above, the enabled test evaluates (1 == 1 || true) && !false, so the button is
                // enabled.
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
                        // relaySlotText returns the open-by-call label whatever relay and
                        // interlock values it is given.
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

    // Keyed on result, so the effect runs again only when the result value changes.
    LaunchedEffect(result) {
        if (result == GateActions.Result.NEEDS_CALL_PERMISSION) {
            // Clearing first sets openResult back to null, so a later NEEDS_CALL_PERMISSION is
            // again a change of key and requests the permission again.
            viewModel.clearOpenResult()
            callPermission.launch(Manifest.permission.CALL_PHONE)
        }
    }
    // Every other non-null result shows a dialog; NEEDS_CALL_PERMISSION is excluded, so it
    // produces only the permission request and no message.
    result?.takeIf { it != GateActions.Result.NEEDS_CALL_PERMISSION }?.let { openResult ->
        val messageRes = when (openResult) {
            // Each listed result maps to its own message; any other result value falls to the else
            // branch and shows the SMS unsupported text.
            GateActions.Result.STARTED -> R.string.open_started
            GateActions.Result.NOT_CONFIGURED -> R.string.open_not_configured
            GateActions.Result.NEEDS_SMS_PERMISSION -> R.string.sms_not_sent_permission
            else -> R.string.open_sms_unsupported
        }
        // Both dismissing and the button clear openResult, which makes result null and removes
        // this dialog on the next recomposition.
        AlertDialog(
            onDismissRequest = viewModel::clearOpenResult,
            confirmButton = {
                TextButton(onClick = viewModel::clearOpenResult) { Text(context.getString(R.string.open_dismiss)) }
            },
            text = { Text(context.getString(messageRes)) },
        )
    }
}

// Returns a callback that asks for the notification permission on Android 13+
// when notifications are not yet allowed.
@Composable
private fun rememberNotificationRequest(): () -> Unit {
    val context = LocalContext.current
    // The result callback is empty, so nothing is done with the user's answer here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on context and launcher, so callers get the same lambda instance across recompositions
    // while both stay unchanged.
    return remember(context, launcher) {
        {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
            // versions skip the request. It is also skipped when HealthCheck.canNotify already
            // reports notifications as allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !HealthCheck.canNotify(context)
            ) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

/**
 * Card for the periodic health probe. It shows the interval chips, a status line and a
 * notifications-off notice while probing is on, and always the time of the last reply.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HealthCard(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val requestNotifications = rememberNotificationRequest()
    // App locale used to format the last reply time.
    val locale = appLocale(context)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CardHeading(Icons.Default.MonitorHeart, context.getString(R.string.health_title))
            Text(
                context.getString(R.string.health_intro),
                style = MaterialTheme.typography.bodySmall
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HealthIntervalChips(viewModel, requestNotifications, settings, context)
            }
            // Status and notice appear only while an interval is set; with 0 (off), only the chips
            // and the last reply line remain.
            if (settings.healthIntervalHours > 0) {
                // Picks the status text. No probe sent yet (lastProbeAt 0) shows nothing, and no
                // reply awaited shows ok. A reply awaited within REPLY_WINDOW_MS of the probe
                // shows waiting; past that window it shows missing. The clock is read during
                // composition, so the change from waiting to missing appears on a later
                // recomposition.
                val statusRes = when {
                    settings.lastProbeAt == 0L -> null
                    !HealthPolicy.awaitingReply(settings) -> R.string.health_status_ok
                    // A reply is still expected within 30 minutes of the probe.
                    System.currentTimeMillis() - settings.lastProbeAt <
                        HealthCheck.REPLY_WINDOW_MS -> R.string.health_status_waiting

                    else -> R.string.health_status_missing
                }
                statusRes?.let {
                    // Only the missing state is drawn in the error color; ok and waiting use the
                    // primary color.
                    Text(
                        context.getString(it),
                        style = MaterialTheme.typography.titleSmall,
                        color = if (it == R.string.health_status_missing) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                }
                // Shown while probing is on and notifications are not allowed, whatever the status
                // line says.
                if (!HealthCheck.canNotify(context)) {
                    Text(
                        context.getString(R.string.health_notifications_off),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // Drawn whatever the interval; a lastReplyAt of 0 or less reads as never.
            Text(
                context.getString(
                    R.string.health_last_reply,
                    if (settings.lastReplyAt > 0) {
                        dateTime(settings.lastReplyAt, locale)
                    } else {
                        context.getString(R.string.health_never)
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The probe interval choices of [HealthCard]; switching the probe on asks for notifications. */
@Composable
fun HealthIntervalChips(
    viewModel: IxmezoViewModel,
    requestNotifications: () -> Unit,
    settings: GateSettings,
    context: Context,
) {
    // Hours between probes; 0 switches the probe off.
    listOf(
        0 to R.string.health_off,
        24 to R.string.health_daily,
        72 to R.string.health_3days,
        168 to R.string.health_weekly,
    ).forEach { (hours, label) ->
        FilterChip(
            selected = settings.healthIntervalHours == hours,
            onClick = {
                viewModel.setHealthInterval(hours)
                if (hours > 0) requestNotifications()
            },
            label = { Text(context.getString(label)) },
        )
    }
}

/**
 * Card with the estimated SIM balance, the replies counted since it was set and the validity date.
 * Its edit dialog saves balance, cost per reply, warning threshold and validity through
 * setSimBalance.
 */
@Composable
fun SimBalanceCard(viewModel: IxmezoViewModel) {
    // Cent-Betrag als Eingabetext, leer ohne Wert.
    fun amount(cents: Long?): String =
        cents?.let { java.math.BigDecimal.valueOf(it, 2).toPlainString() } ?: ""

    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val locale = context.appLocale()
    // Called after saving, when a warning threshold or a validity date has been set.
    val requestNotifications = rememberNotificationRequest()
    var editing by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.SimCard, context.getString(R.string.balance_title))
            // Null means no balance has been entered; the card then shows the not set text and
            // hides the reply count.
            val estimated = settings.estimatedBalanceCents
            // Red when HealthPolicy.lowBalance reports the settings as low, primary otherwise.
            Text(
                text = if (estimated != null) context.getString(
                    R.string.balance_estimated,
                    HealthPolicy.formatAmount(estimated, locale),
                ) else context.getString(R.string.balance_not_set),
                style = MaterialTheme.typography.titleMedium,
                color = if (HealthPolicy.lowBalance(settings))
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            if (estimated != null) {
                // getQuantityString takes the count twice: once to choose the plural form and once
                // as the format argument.
                Text(
                    context.resources.getQuantityString(
                        R.plurals.balance_replies,
                        settings.repliesSinceBalance,
                        settings.repliesSinceBalance,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown only when a date is stored. The epoch day is turned back into a LocalDate and
            // formatted in the medium style of the app locale, and the line turns red when
            // HealthPolicy.validityEnding says so for today.
            settings.validUntilEpochDay?.let { day ->
                val date = LocalDate.ofEpochDay(day)
                Text(
                    context.getString(
                        R.string.balance_valid_until,
                        DateTimeFormatter
                            .ofLocalizedDate(FormatStyle.MEDIUM)
                            .withLocale(locale)
                            .format(date),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (HealthPolicy.validityEnding(settings, LocalDate.now()))
                        MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
            }
            Text(
                context.getString(R.string.balance_intro),
                style = MaterialTheme.typography.bodySmall,
            )
            // Opens the edit dialog, whose fields are filled from the settings at that moment.
            OutlinedButton(onClick = { editing = true }) {
                Text(context.getString(R.string.balance_edit))
            }
        }
    }

    // All field state is remembered inside this block, so it is filled from the current settings
    // each time the dialog opens and edits are dropped on cancel. Settings that change while the
    // dialog is open do not refill the fields.
    if (editing) {
        // amount turns cents into a plain string with two decimal places: 1250 gives 12.50, 5
        // gives 0.05, and null gives an empty field.
        var balanceText by remember { mutableStateOf(amount(settings.estimatedBalanceCents)) }
        // A cost or warning of 0 counts as unset and shows as an empty field, not 0.00. A blank
        // field saves back as 0, so the round trip keeps the value.
        var costText by remember { mutableStateOf(amount(settings.costPerReplyCents.takeIf { it > 0 })) }
        var warnText by remember { mutableStateOf(amount(settings.warnBelowCents.takeIf { it > 0 })) }
        // The date is shown as LocalDate.toString, the ISO year-month-day form that
        // LocalDate.parse reads back below.
        var validText by remember {
            mutableStateOf(
                settings.validUntilEpochDay?.let { LocalDate.ofEpochDay(it).toString() } ?: ""
            )
        }
        // Parsing runs on every recomposition, so the valid flag and the error text follow each
        // keystroke. A blank balance means no balance (null), while blank cost and warning mean 0.
        val parsedBalance = if (balanceText.isBlank()) null else HealthPolicy.parseAmount(balanceText)
        val parsedCost = if (costText.isBlank()) 0L else HealthPolicy.parseAmount(costText)
        val parsedWarn = if (warnText.isBlank()) 0L else HealthPolicy.parseAmount(warnText)
        // Text that LocalDate.parse rejects becomes null instead of throwing; leading and trailing
        // spaces are trimmed first.
        val parsedValid = if (validText.isBlank()) null
            else runCatching { LocalDate.parse(validText.trim()) }.getOrNull()
        // Leere Felder sind erlaubt; nur unlesbare Eingaben sperren das Speichern.
        val valid = !(
            (balanceText.isNotBlank() && parsedBalance == null) ||
                parsedCost == null || parsedWarn == null ||
                (validText.isNotBlank() && parsedValid == null)
            )
        // One decimal keyboard is shared by the three amount fields; the date field keeps the
        // default keyboard.
        val decimalKb = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        // The content column is capped at 460 dp and scrolls, so all four fields and the error
        // line can be reached on short screens.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text(context.getString(R.string.balance_title)) },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each field stores its input after normalizeDigits, and that stored text is
                    // what the parsing above reads.
                    OutlinedTextField(
                        value = balanceText,
                        onValueChange = { balanceText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_current)) },
                        singleLine = true,
                        keyboardOptions = decimalKb,
                        textStyle = LtrInputStyle(),
                    )
                    OutlinedTextField(
                        value = costText,
                        onValueChange = { costText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_cost_per_reply)) },
                        singleLine = true,
                        keyboardOptions = decimalKb,
                        textStyle = LtrInputStyle(),
                    )
                    OutlinedTextField(
                        value = warnText,
                        onValueChange = { warnText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_warn_below)) },
                        singleLine = true,
                        keyboardOptions = decimalKb,
                        textStyle = LtrInputStyle(),
                    )
                    OutlinedTextField(
                        value = validText,
                        onValueChange = { validText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_valid_until_input)) },
                        singleLine = true,
                        textStyle = LtrInputStyle(),
                    )
                    // The message and the save button's enabled state share the valid flag. That
                    // flag is false whenever parsedCost or parsedWarn is null, and the !! used
                    // when saving depends on this.
                    if (!valid) {
                        Text(
                            context.getString(R.string.balance_invalid),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.setSimBalance(
                            parsedBalance,
                            parsedCost!!,
                            parsedWarn!!,
                            parsedValid?.toEpochDay(),
                        )
                        if (parsedWarn > 0 || parsedValid != null) requestNotifications()
                        editing = false
                    },
                    enabled = valid,
                ) { Text(context.getString(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = false }) {
                    Text(context.getString(R.string.action_cancel))
                }
            },
        )
    }
}

/** Sums the hold durations of every command table entry, in seconds (at least 1). */
private fun routineDurationSecs(entries: List<IxmezoViewModel.CommandEntry>): Long =
    (entries.sumOf { it.seconds.toLong() * if (it.repeat > 0) it.repeat else 1 }).coerceAtLeast(1)

/** The verdict of a finished detection (DetectionCard, onboarding) and the replies that led to it. */
@Composable
internal fun DetectionVerdict(context: Context, result: IxmezoViewModel.Detection) {
    // The return inside the when subject leaves without drawing anything while no family is known.
    val verdict = when (result.family ?: return) {
        FamilyDetection.Family.LEGACY -> R.string.detect_result_legacy
        FamilyDetection.Family.MODERN -> R.string.detect_result_modern
        FamilyDetection.Family.AMBIGUOUS -> R.string.detect_result_ambiguous
        FamilyDetection.Family.NO_REPLY -> R.string.detect_result_none
    }
    // The verdict is drawn first, then each non-null reply, legacy before modern, wrapped in ltr
    // inside the reply string.
    Text(
        context.getString(verdict),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    // Show the raw replies that led to the verdict.
    listOfNotNull(result.legacyReply, result.modernReply).forEach { reply ->
        Text(
            context.getString(R.string.detect_reply, ltr(reply)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Card that lets the user detect which board family the relay belongs to.
 * Detection is offered only once the credentials are configured and no
 * detection or sync is running, and asks for confirmation first.
 */
@Composable
fun DetectionCard(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    // These flows are kept as State objects and read through .value below, not through delegated
    // properties.
    val credentials = viewModel.credentials.collectAsState()
    val detection = viewModel.detection.collectAsState()
    // Any non-null syncProgress disables the start button.
    val progress = viewModel.syncProgress.collectAsState()
    var confirm by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.ManageSearch, context.getString(R.string.detect_title))
            Text(context.getString(R.string.detect_intro), style = MaterialTheme.typography.bodySmall)
            val result = detection.value
            // A running detection takes precedence, so its progress bar replaces any earlier
            // verdict until it ends; with neither a run nor a family, nothing is drawn here.
            when {
                result?.running == true -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(context.getString(R.string.detect_running))
                }

                // The when on family in DetectionVerdict has no else branch, so a new Family value
                // needs its own string there.
                result?.family != null -> DetectionVerdict(context, result)
            }
            // The hint and the button's enabled state both depend on isConfigured, so the hint
            // appears exactly when that condition disables the button.
            if (!credentials.value.isConfigured()) {
                Text(
                    context.getString(R.string.detect_save_first),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button only opens the confirmation; detectFamily runs from the dialog's confirm
            // action.
            OutlinedButton(
                onClick = { confirm = true },
                enabled = credentials.value.isConfigured() &&
                    result?.running != true && progress.value == null,
            ) {
                Icon(Icons.Default.ManageSearch, contentDescription = null)
                Text(context.getString(R.string.detect_start))
            }
        }
    }

    // The confirmation reuses the SMS cost title and the card's intro text as its message.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            icon = { Icon(Icons.Default.ErrorOutline, contentDescription = null) },
            title = { Text(context.getString(R.string.sms_cost_title)) },
            text = { Text(context.getString(R.string.detect_intro)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    viewModel.detectFamily()
                }) { Text(context.getString(R.string.detect_start)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text(context.getString(R.string.action_cancel))
                }
            },
        )
    }
}

/**
 * Card for exporting a backup to a chosen file and importing one, both behind a password. Under
 * the intro it shows the view model's last backup message.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BackupCard(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val message by viewModel.backupMessage.collectAsState()
    // Holds the export password until the document picker returns a target.
    var exportPassword by remember { mutableStateOf<String?>(null) }
    // A non-null value is the picked import file, and it opens the import password dialog.
    var importUri by remember { mutableStateOf<Uri?>(null) }
    // Saved across configuration changes, unlike the held password and the import target, which
    // use plain remember.
    var askExport by rememberSaveable { mutableStateOf(false) }

    // The picker creates an application/octet-stream document. Export runs only when both a target
    // and the held password are present, and the password is cleared in every case, a cancelled
    // picker included.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/octet-stream"),
        onResult = { uri: Uri? ->
            val pw = exportPassword
            if (uri != null && pw != null) viewModel.exportBackup(uri, pw)
            exportPassword = null
        },
    )
    // A cancelled picker yields null, which leaves the import dialog closed.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> importUri = uri },
    )

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.Backup, context.getString(R.string.backup_title))
            Text(context.getString(R.string.backup_intro), style = MaterialTheme.typography.bodySmall)
            Text(context.getString(R.string.backup_parallel_warning), style = MaterialTheme.typography.bodySmall)
            // Shown only while the view model holds a message.
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { askExport = true }) {
                    Text(context.getString(R.string.backup_export))
                }
                // Import opens the picker directly; the password is asked for only after a file
                // has been chosen.
                OutlinedButton(onClick = { importLauncher.launch(arrayOf(DONTCARE_MIME)) }) {
                    Text(context.getString(R.string.backup_import))
                }
            }
        }
    }

    if (askExport) {
        // Confirming closes the dialog and holds the password for the picker callback. It then
        // suggests a file name stamped with the date as yyyyMMdd, the BASIC_ISO_DATE pattern.
        PasswordDialog(
            label = context.getString(R.string.backup_password),
            minLength = BACKUP_MIN_PASSWORD_LENGTH,
            onDismiss = { askExport = false },
            onConfirm = { pw ->
                askExport = false
                exportPassword = pw
                val stamp = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                exportLauncher.launch("ixmezo-backup-$stamp.ixmezo")
            },
        )
    }

    // Import accepts any non-empty password. The dialog closes only when importBackup reports
    // success, so a failed restore leaves it open for another try.
    importUri?.let { uri ->
        PasswordDialog(
            label = context.getString(R.string.backup_password_import),
            minLength = 1,
            onDismiss = { importUri = null },
            onConfirm = { pw ->
                viewModel.importBackup(uri, pw) { restored -> if (restored) importUri = null }
            },
        )
    }
}

/**
 * Minimum length for an export password, checked by PasswordDialog; import accepts any length from
 * 1.
 */
private const val BACKUP_MIN_PASSWORD_LENGTH = 8

/**
 * Password prompt shared by export and import. It never closes itself, so the caller's onDismiss
 * and onConfirm decide that. Confirm is enabled only when the text has at least minLength
 * characters, and the text starts empty each time the dialog enters composition.
 */
@Composable
private fun PasswordDialog(
    label: String,
    minLength: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val ctx = LocalContext.current
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = password.length >= minLength,
                onClick = { onConfirm(password) },
            ) { Text(ctx.getString(R.string.backup_password_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ctx.getString(R.string.action_cancel)) } },
        title = { Text(ctx.getString(R.string.backup_title)) },
        text = {
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                textStyle = LtrInputStyle(),
            )
        },
    )
}

// Mime-Typ für die SAF-Launcher (CreateDocument / OpenDocument): beliebige Dateien.
private const val DONTCARE_MIME = "*/*"

/** Heading row of a card: a decorative icon and the title. */
@Composable
fun CardHeading(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The text beside it names the card, so the icon has no description of its own.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

/** Back arrow for a top app bar. */
@Composable
fun BackButton(onBack: () -> Unit) {
    val context = LocalContext.current
    // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = context.getString(R.string.action_back))
    }
}
