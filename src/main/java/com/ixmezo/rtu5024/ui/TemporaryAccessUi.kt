/*
 * Lets the user choose when an authorized number's access should end, and shows a stored temporary
 * access afterwards. TemporaryAccessDialog turns one of three inputs into an expiry in epoch
 * milliseconds: a day count, a calendar date and time, or the next occurrence of a clock time. It
 * hands that expiry and the zone id to onConfirm only when the notice is accepted, authorizedOnly
 * is true, exact alarms can be scheduled, SMS may be sent and the expiry is still ahead.
 * TemporaryAccessCard renders a stored TemporaryAccess by its status string and sends remove and
 * retry through one shared confirmation dialog. expiryDate formats each instant shown.
 */
package com.ixmezo.rtu5024.ui

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.expiry.ExpiryTime
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.i18n.ltr
import com.ixmezo.rtu5024.sms.SmsGateway
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats an epoch-millisecond instant as a medium date plus a short time in the given locale,
 * read as wall-clock time in zone rather than the device zone.
 */
private fun expiryDate(value: Long, zone: ZoneId, locale: Locale): String {
    val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
    // DateFormat defaults to the device time zone, so without this line the card's "phone time"
    // line and the main preview would show the same text.
    formatter.timeZone = TimeZone.getTimeZone(zone)
    return formatter.format(Date(value))
}

/**
 * Holds all choices in remembered state and recomputes expiry on every recomposition. A null
 * expiry means the current input gives no usable instant, which disables confirm. Mode 0 is a day
 * count, mode 1 is a date plus a time, and any other mode is the next occurrence of a clock time.
 */
@Composable
fun TemporaryAccessDialog(
    entry: AuthorizedNumber,
    zoneId: String,
    authorizedOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Long, String) -> Unit,
) {
    val context = LocalContext.current
    val zone = remember(zoneId) { ZoneId.of(zoneId) }
    // now is fixed when the dialog first composes, or when the zone changes, so day counts and the
    // next-clock-time choice count from that moment and not from the moment of confirming.
    val now = remember(zone) { ZonedDateTime.now(zone) }
    var mode by remember { mutableStateOf(0) }
    var days by remember { mutableStateOf("1") }
    var date by remember { mutableStateOf(now.toLocalDate().plusDays(1)) }
    var time by remember { mutableStateOf(LocalTime.of(23, 59)) }
    // Starts one hour ahead of the opening time with seconds and nanos cleared. For example,
    // opening at 14:37:52 gives 15:37.
    var clock by remember { mutableStateOf(now.plusHours(1).toLocalTime().withSecond(0).withNano(0)) }
    var accepted by remember { mutableStateOf(false) }
    // Read once here; alarmLauncher's result callback re-reads it after the user returns from the
    // system settings screen.
    var alarmReady by remember { mutableStateOf(AccessExpiry.canSchedule(context)) }
    var smsReady by remember { mutableStateOf(SmsGateway.canSend(context)) }
    val alarmLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        alarmReady = AccessExpiry.canSchedule(context)
    }
    val smsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { smsReady = it }
    // java.time gives zero offsets for a local time skipped by a forward clock change, two for a
    // time repeated by a backward change, and one otherwise.
    val resolved = zone.rules.getValidOffsets(date.atTime(time))
    // Keyed on date, time and zone, so any new pick resets the choice to the first offset.
    var laterOffset by remember(date, time, zone) { mutableStateOf(false) }
    val expiry = when (mode) {
        // Duration in days is accepted from 1 up to 3650
        0 -> days.toIntOrNull()?.takeIf { it in 1..3650 }?.let { ExpiryTime.afterDays(now, it) }
        // In a gap, getOrNull passes null to atDate. In an overlap, index 0 is the offset before
        // the change and index 1 the one after. For example, when clocks fall back from +02:00 to
        // +01:00, 02:30 at +02:00 comes an hour before 02:30 at +01:00. Any exception from atDate
        // yields a null expiry.
        1 -> runCatching { ExpiryTime.atDate(date, time, zone, resolved.getOrNull(if (laterOffset) 1 else 0)) }.getOrNull()
        else -> ExpiryTime.nextTime(now, clock)
    }
    // System.currentTimeMillis() is re-read on each recomposition, so a preview that passes while
    // the dialog is idle is not caught until something else recomposes it.
    val canConfirm = accepted && authorizedOnly && alarmReady && smsReady &&
        expiry != null && expiry > System.currentTimeMillis()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { expiry?.takeIf { it > System.currentTimeMillis() }?.let { onConfirm(it, zone.id) } }, enabled = canConfirm) {
                confirmLabel(context)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { dismissLabel(context) } },
        icon = { Icon(Icons.Default.Schedule, contentDescription = null) },
        title = { Text(context.getString(R.string.expiry_title)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(entry.name.ifBlank { entry.phoneNumber }, style = MaterialTheme.typography.titleMedium)
                Text(context.getString(R.string.expiry_phone_notice), style = MaterialTheme.typography.bodySmall)
                // The list index is the mode value, so reordering these resources changes which
                // input each mode reads.
                listOf(R.string.expiry_days, R.string.expiry_date, R.string.expiry_time).forEachIndexed { index, labelRes ->
                    Row(Modifier.fillMaxWidth().clickable { mode = index }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = mode == index, onClick = { mode = index })
                        Text(context.getString(labelRes), Modifier.weight(1f))
                    }
                }
                if (mode == 0) OutlinedTextField(
                    days,
                    {
                        // Input longer than four characters or containing a non-digit is ignored
                        // and the field keeps its old text. Char.isDigit also accepts decimal
                        // digits of other scripts, which is why the text goes through
                        // normalizeDigits before it is stored.
                        if (it.length <= 4 && it.all(Char::isDigit)) {
                            days = normalizeDigits(it)
                        }
                    },
                    label = { daysFieldLabel(context) },
                    textStyle = LtrInputStyle(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // DatePickerDialog counts months from 0, hence the -1 going in and the +1 coming
                // back.
                if (mode == 1) OutlinedButton(onClick = {
                    DatePickerDialog(context, { _, year, month, day -> date = LocalDate.of(year, month + 1, day) }, date.year, date.monthValue - 1, date.dayOfMonth).show()
                }) { dateButtonLabel(context) }
                // One time button serves two modes: mode 1 edits time and mode 2 edits clock. The
                // picker opens on whichever value the current mode uses.
                if (mode != 0) OutlinedButton(onClick = {
                    val target = if (mode == 1) time else clock
                    TimePickerDialog(context, { _, hour, minute ->
                        if (mode == 1) time = LocalTime.of(hour, minute) else clock = LocalTime.of(hour, minute)
                    }, target.hour, target.minute, android.text.format.DateFormat.is24HourFormat(context)).show()
                }) { timeButtonLabel(context) }
                if (mode == 1 && resolved.isEmpty()) Text(context.getString(R.string.timezone_invalid_time), color = MaterialTheme.colorScheme.error)
                // Each chip selects one offset by index. Chip 0 is selected while laterOffset is
                // false.
                if (mode == 1 && resolved.size == 2) {
                    Text(context.getString(R.string.timezone_overlap), style = MaterialTheme.typography.bodySmall)
                    Column(verticalArrangement = Arrangement.Top) {
                        resolved.forEachIndexed { index, offset ->
                            FilterChip(
                                selected = laterOffset == (index == 1),
                                onClick = { laterOffset = index == 1 },
                                label = { offsetChipLabel(offset) },
                            )
                        }
                    }
                }
                // Shown when the expiry's time of day in zone differs from the opening time of
                // day, compared to the second. For example, opening at 09:00 and getting an expiry
                // at 10:00.
                if (mode == 0 && expiry != null && Instant.ofEpochMilli(expiry).atZone(zone).toLocalTime().withNano(0) != now.toLocalTime().withNano(0)) {
                    Text(context.getString(R.string.timezone_day_shift), style = MaterialTheme.typography.bodySmall)
                }
                // The preview turns to the error colour once the chosen instant is not after the
                // current time, which can happen with a date in the past.
                expiry?.let {
                    val color =
                        if (it > System.currentTimeMillis()) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error
                    Text(
                        context.getString(R.string.expiry_preview, expiryDate(it, zone, appLocale(context))),
                        color = color,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                Text(
                    context.getString(R.string.expiry_zone, ltr(expiry?.let { ExpiryTime.zoneLabel(it, zone) } ?: zone.id)),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Always shown. It switches to the error colour when authorizedOnly is false,
                // which also keeps confirm disabled.
                Text(
                    context.getString(R.string.expiry_mode_required),
                    color = if (authorizedOnly) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (!alarmReady) {
                    Text(context.getString(R.string.expiry_alarm_permission), style = MaterialTheme.typography.bodySmall)
                    // The settings intent is only launched on Android 12 (API 31) and later; on
                    // older versions this tap starts nothing.
                    TextButton(onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarmLauncher.launch(
                            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")),
                        )
                    }) { alarmSettingsLabel(context) }
                }
                // smsReady takes the permission result directly, so a denial keeps the button
                // visible.
                if (!smsReady) TextButton(onClick = { smsLauncher.launch(Manifest.permission.SEND_SMS) }) { smsPermissionLabel(context) }
                Text(context.getString(R.string.expiry_cost_notice), style = MaterialTheme.typography.bodySmall)
                Row(Modifier.fillMaxWidth().clickable { accepted = !accepted }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(accepted, { accepted = it })
                    Text(context.getString(R.string.expiry_accept), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * Shows one stored temporary access in its saved zone (or the zone displayZone derives when none
 * was saved), plus device-zone time when the two differ. remove and retry drive one shared
 * confirmation dialog. onReopen and onMarkSent default to doing nothing.
 */
@Composable
fun TemporaryAccessCard(
    access: TemporaryAccess,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
    onReopen: () -> Unit = {},
    onMarkSent: () -> Unit = {},
) {
    val context = LocalContext.current
    val zone = ExpiryTime.displayZone(access.zoneId)
    var remove by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CardHeading(Icons.Default.Schedule, context.getString(R.string.expiry_title))
            Text(
                context.getString(R.string.expiry_slot, ltr(access.position.toString().padStart(3, '0')), ltr(access.phoneNumber)),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(context.getString(R.string.expiry_preview, expiryDate(access.expiresAt, zone, appLocale(context))))
            Text(
                context.getString(R.string.timezone_label, ltr(ExpiryTime.zoneLabel(access.expiresAt, zone))),
                style = MaterialTheme.typography.bodySmall,
            )
            if (access.zoneId == null) {
                Text(context.getString(R.string.timezone_legacy), style = MaterialTheme.typography.bodySmall)
            }
            // This uses ZoneId equality, so two different region ids that share the same rules
            // still count as different and show the extra line.
            if (zone != ZoneId.systemDefault()) {
                Text(
                    context.getString(
                        R.string.timezone_phone_time,
                        expiryDate(access.expiresAt, ZoneId.systemDefault(), appLocale(context)),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val stateText =
                when (access.status) {
                    "SENDING" -> R.string.expiry_sending
                    "SENT" -> R.string.expiry_sent
                    "REMINDED" -> R.string.expiry_reminded
                    "FAILED" -> R.string.expiry_failed
                    else -> if (access.expiresAt <= System.currentTimeMillis()) R.string.expiry_overdue else R.string.expiry_scheduled
                }
            Text(
                context.getString(stateText),
                color = if (access.status == "FAILED") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
            // canSchedule is read during composition, so this warning only changes when the card
            // recomposes.
            if (access.status == "SCHEDULED" && !AccessExpiry.canSchedule(context)) {
                Text(
                    context.getString(R.string.expiry_alarm_permission),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (access.status == "FAILED") {
                TextButton({ retry = true }) {
                    retryLabel(context)
                }
            }
            if (access.status == "REMINDED") {
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onReopen) { reopenLabel(context) }
                    TextButton(onMarkSent) { markSentLabel(context) }
                }
            }
            // Disabled only while status is "SENDING"; every other status can be removed.
            TextButton({ remove = true }, enabled = access.status != "SENDING") {
                removeLabel(context)
            }
        }
    }
    // Both flags share this dialog. Whenever retry is set it wins in every branch: title, text,
    // label and callback.
    if (remove || retry) {
        AlertDialog(
            onDismissRequest = { remove = false; retry = false },
            confirmButton = {
                TextButton({
                    if (retry) onRetry() else onRemove()
                    // Both flags are cleared after the callback so the dialog closes whichever
                    // action ran.
                    remove = false
                    retry = false
                }) { confirmRemovalLabel(context, retry) }
            },
            dismissButton = { TextButton({ remove = false; retry = false }) { cancelLabel(context) } },
            title = { Text(context.getString(if (retry) R.string.expiry_retry else R.string.expiry_remove)) },
            text = { Text(context.getString(if (retry) R.string.expiry_retry_warning else R.string.expiry_remove_warning)) },
        )
    }
}

/**
 * Each helper from here to the end reads one string resource through the passed context and emits
 * it as Text.
 */
@Composable
private fun confirmLabel(context: Context) {
    Text(context.getString(R.string.expiry_confirm))
}

@Composable
private fun dismissLabel(context: Context) {
    Text(context.getString(R.string.action_cancel))
}

@Composable
private fun daysFieldLabel(context: Context) {
    Text(context.getString(R.string.expiry_day_count))
}

@Composable
private fun dateButtonLabel(context: Context) {
    Text(context.getString(R.string.expiry_choose_date))
}

@Composable
private fun timeButtonLabel(context: Context) {
    Text(context.getString(R.string.expiry_choose_time))
}

/**
 * An offset written as in ExpiryTime.zoneLabel, e.g. "UTC+01:00"; UTC itself reads "UTC+00:00".
 */
@Composable
private fun offsetChipLabel(offset: ZoneOffset) {
    // ZoneOffset.UTC has the id "Z" instead of a signed offset, so it is rewritten to keep every
    // chip in the same +hh:mm form.
    Text(ltr("UTC" + offset.id.let { if (it == "Z") "+00:00" else it }))
}

@Composable
private fun alarmSettingsLabel(context: Context) {
    Text(context.getString(R.string.expiry_open_permissions))
}

@Composable
private fun smsPermissionLabel(context: Context) {
    Text(context.getString(R.string.permission_grant))
}

/**
 * Reads the same resource as the retry dialog's title, so the button and the dialog carry one
 * name.
 */
@Composable
private fun retryLabel(context: Context) {
    Text(context.getString(R.string.expiry_retry))
}

@Composable
private fun reopenLabel(context: Context) {
    Text(context.getString(R.string.expiry_reopen))
}

@Composable
private fun markSentLabel(context: Context) {
    Text(context.getString(R.string.expiry_mark_sent))
}

/**
 * Shares its resource with the remove dialog's title and its confirm button.
 */
@Composable
private fun removeLabel(context: Context) {
    Text(context.getString(R.string.expiry_remove))
}

/**
 * The confirm button of the shared remove / retry dialog names the action it confirms.
 */
@Composable
private fun confirmRemovalLabel(context: Context, retry: Boolean) {
    Text(context.getString(if (retry) R.string.expiry_retry else R.string.expiry_remove))
}

/**
 * Same resource as dismissLabel, used for the card's remove or retry confirmation.
 */
@Composable
private fun cancelLabel(context: Context) {
    Text(context.getString(R.string.action_cancel))
}
