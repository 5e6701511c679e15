/*
 * Shows the SMS log as a scrollable list of cards. LogScreen collects the view model's smsLog flow
 * as Compose state. When the list is empty it shows a single message; otherwise it shows a
 * LazyColumn keyed by entry id. Each entry is drawn by LogRow, which turns the entry's label and
 * direction into localized text and formats its timestamp. Every new list emitted by the flow
 * causes a recomposition, so the screen follows the log without any manual refresh.
 */
package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.i18n.ltr
import java.text.DateFormat
import java.util.Date

/**
 * The opt-in is required because TopAppBar is marked as experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogScreen(
    viewModel: IxmezoViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState subscribes for as long as this composable is in the composition, and the
    // delegated value always holds the latest emitted list.
    val entries by viewModel.smsLog.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.getString(R.string.log_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = context.getString(R.string.action_back))
                    }
                },
            )
        },
    ) { padding ->
        if (entries.isEmpty()) {
            // The Scaffold padding is applied first so the message sits below the top bar, and the
            // extra 16dp then insets it from those edges.
            Text(context.getString(R.string.log_empty), modifier = Modifier
                .padding(padding)
                .padding(16.dp))
        } else {
            LazyColumn(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(8.dp),
            ) {
                // Keying by id keeps each row's identity stable when entries are added or
                // reordered. Ids must be unique within the list, because LazyColumn throws on
                // duplicate keys.
                items<SmsLogEntry>(entries, key = { it.id }) { e ->
                    LogRow(e)
                }
            }
        }
    }
}

@Composable
private fun LogRow(e: SmsLogEntry) {
    val context = LocalContext.current
    // Unknown labels fall back to the generic log title.
    val titleRes = when (e.label) {
        "QUERY_SIGNAL" -> R.string.signal_title
        "QUERY_NUMBER" -> R.string.users_title
        "QUERY_CALLER_MODE" -> R.string.caller_mode_title
        "QUERY_RELAY_TIME" -> R.string.relay_time_title
        "QUERY_NOTIFICATION" -> R.string.notification_title
        "DETECT_MODERN" -> R.string.detect_title
        "DETECT_LEGACY" -> R.string.detect_title
        "PASSWORD_CHANGE" -> R.string.password_change_action
        "TEL_AUTORISIEREN" -> R.string.users_title
        "TEL_ABFRAGEN" -> R.string.users_title
        "TEL_LOESCHEN" -> R.string.users_title
        "TEL_ABGLEICH" -> R.string.compare_title
        "MODUS_AUTORISIERT" -> R.string.caller_mode_title
        "MODUS_ALLE" -> R.string.caller_mode_title
        "MODUS_ABFRAGEN" -> R.string.caller_mode_title
        "SCHALTZEIT_SETZEN" -> R.string.relay_time_title
        "SCHALTZEIT_ABFRAGEN" -> R.string.relay_time_title
        "BENACHRICHTIGUNG_AN" -> R.string.notification_title
        "BENACHRICHTIGUNG_AUS" -> R.string.notification_title
        "BENACHRICHTIGUNG_ABFRAGEN" -> R.string.notification_title
        "ANRUF_OEFFNEN" -> R.string.open_title
        "RELAIS_AN" -> R.string.relay_control_title
        "RELAIS_AUS" -> R.string.relay_control_title
        "SIGNAL_ABFRAGEN" -> R.string.signal_title
        "RESET" -> R.string.factory_reset_title
        "CSV_ACCESS_GRANTED" -> R.string.expiry_title
        "TEMP_ACCESS_EXPIRED" -> R.string.expiry_title
        "TEMP_ACCESS_GRANTED" -> R.string.expiry_title
        "PWD_AENDERN" -> R.string.password_change_action
        "GESUNDHEIT_TEST" -> R.string.health_title
        else -> R.string.log_title
    }
    // Because this when is used as an expression and has no else branch, it must cover every
    // SmsDirection value, so adding a value to that enum stops this code from compiling until a
    // branch is added.
    val dirRes = when (e.direction) {
        SmsDirection.GESENDET -> R.string.log_sent
        SmsDirection.EMPFANGEN -> R.string.log_received
        SmsDirection.VORBEREITET -> R.string.log_prepared
    }
    // The direction resource is used as a format string, with the localized title as its one
    // argument. For example, a sent entry labelled QUERY_SIGNAL formats log_sent with
    // signal_title.
    val dirText = context.getString(dirRes, context.getString(titleRes))
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(dirText, style = MaterialTheme.typography.labelMedium)
            Text(e.text.ltr(), style = MaterialTheme.typography.bodyMedium)
            // Date(e.timestamp) reads the timestamp as epoch milliseconds. The value is shown with
            // a short date style and a medium time style in the locale returned by appLocale, and
            // a new formatter is built on each recomposition.
            Text(
                DateFormat
                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, context.appLocale())
                    .format(Date(e.timestamp)),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
