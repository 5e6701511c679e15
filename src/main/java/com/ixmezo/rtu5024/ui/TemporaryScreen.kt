/*
 * Builds the temporary-access screen, whose two filter chips switch between the CSV sync view and
 * a manual list. The manual list shows an intro card, an optional sync message, timer cards for
 * temporary entries without a source key, a search field and the matching stored users. State is
 * read from the view model's flows, and two dialogs are driven by local state. Saving a new user
 * sets the selected number at once, so the temporary-access dialog opens right after the add
 * dialog closes.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.i18n.ltr

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemporaryScreen(viewModel: IxmezoViewModel) {
    val numbers by viewModel.authorizedNumbers.collectAsState()
    val credentials by viewModel.credentials.collectAsState()
    val relay by viewModel.relayState.collectAsState()
    val temporaryList by viewModel.temporaryAccess.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    val context = LocalContext.current
    // The tab choice and the search text use rememberSaveable and survive configuration changes;
    // the dialog flags use plain remember and are lost when the screen is recreated.
    var csvSelected by rememberSaveable { mutableStateOf(false) }
    var showAddUser by remember { mutableStateOf(false) }
    var selectedNumber by remember { mutableStateOf<AuthorizedNumber?>(null) }
    var searchQuery by rememberSaveable { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { TemporaryScreenTitle(context) }) }) { paddingValues ->
        Column(Modifier.padding(paddingValues).fillMaxSize(), horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both chips share one boolean, so exactly one of them is selected at any time.
                FilterChip(selected = !csvSelected, onClick = { csvSelected = false }, label = { Text(ManualFilterLabel(context)) })
                FilterChip(selected = csvSelected, onClick = { csvSelected = true }, label = { Text(CsvFilterLabel(context)) })
            }
            if (csvSelected) {
                CsvSyncScreen(viewModel)
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { AddNumberItem(context, onAdd = { showAddUser = true }) }
                    syncMessage?.let { message ->
                        item { SyncMessageItem(context, message) }
                    }
                    // Only entries whose sourceKey is null get a timer card here. The "timer_" and
                    // "user_" prefixes keep lazy keys unique when a timer and a user share a
                    // position, since duplicate keys in a LazyColumn throw.
                    items(temporaryList.filter { it.sourceKey == null }, key = { "timer_${it.position}" }) { entry ->
                        TemporaryTimerRow(entry, viewModel)
                    }
                    item {
                        SearchField(context, value = searchQuery, onQueryChange = { searchQuery = it })
                    }
                    // A blank query keeps every user. Otherwise the name is matched
                    // case-insensitively and the phone number as a plain substring, so "ann"
                    // matches the name "Anna" and "176" matches "+49176...".
                    items(
                        numbers.filter { entry -> searchQuery.isBlank() || entry.name.contains(searchQuery, ignoreCase = true) || entry.phoneNumber.contains(searchQuery) },
                        key = { "user_${it.position}" }
                    ) { number ->
                        AuthorizedNumberRow(number, context, temporaryList, onSelect = { selectedNumber = number })
                    }
                }
            }
        }
    }
    if (showAddUser) {
        // A position counts as occupied if either a stored user or any temporary entry uses it,
        // including entries with a source key that are not shown as timer cards.
        val occupiedPositions = (numbers.map { number -> number.position } + temporaryList.map { entry -> entry.position }).toSet()
        UserDialog(
            initial = null,
            occupied = occupiedPositions,
            phoneLocked = false,
            onDismiss = { showAddUser = false },
            onSave = { position, name, phone ->
                viewModel.updateNumberManually(position, name, phone)
                selectedNumber = AuthorizedNumber(position, name, phone, ValueSource.APP, System.currentTimeMillis())
                showAddUser = false
            },
            onSend = { _, _, _ -> },
            onRemove = null,
            allowDirectGrant = false,
            maxUsers = credentials.model.maxUsers
        )
    }
    // The dialog is shown while a number is selected. Both dismiss and confirm clear the
    // selection, which closes it.
    selectedNumber?.let { number ->
        TemporaryAccessDialog(
            entry = number,
            zoneId = credentials.zoneId,
            authorizedOnly = relay.callerMode == CallerMode.NUR_AUTORISIERTE,
            onDismiss = { selectedNumber = null },
            onConfirm = { expiresAt, zone ->
                viewModel.grantTemporary(number.position, number.phoneNumber, expiresAt, zone)
                selectedNumber = null
            }
        )
    }
}

@Composable
private fun TemporaryScreenTitle(context: Context) {
    Text(context.getString(R.string.temporary_title))
}

/**
 * These label helpers are plain functions rather than composables because they only read a string
 * resource through the context.
 */
private fun ManualFilterLabel(context: Context): String = context.getString(R.string.temporary_manual)

private fun CsvFilterLabel(context: Context): String = context.getString(R.string.csv_tab)

/**
 * Intro card with the button that adds a user before granting it temporary access.
 */
@Composable
private fun AddNumberItem(context: Context, onAdd: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(context.getString(R.string.temporary_intro), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onAdd) { Text(context.getString(R.string.user_add)) }
        }
    }
}

@Composable
private fun TemporaryTimerRow(entry: TemporaryAccess, viewModel: IxmezoViewModel) {
    TemporaryAccessCard(
        entry,
        onRemove = { viewModel.removeExpiry(entry.position) },
        onRetry = { viewModel.retryExpiry(entry.position) },
        onReopen = { viewModel.reopenExpirySms(entry.position) },
        onMarkSent = { viewModel.markExpirySent(entry.position) },
    )
}

/**
 * A stateless single-line search box; the caller holds the query and receives each edit through
 * onQueryChange.
 */
@Composable
private fun SearchField(context: Context, value: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value,
        onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        label = { Text(context.getString(R.string.search_users_hint)) },
        singleLine = true,
    )
}

/**
 * A stored user; its action opens the temporary-access dialog. A user that already has a timer
 * shows the timer icon.
 */
@Composable
private fun AuthorizedNumberRow(number: AuthorizedNumber, context: Context, temporaryList: List<TemporaryAccess>, onSelect: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank name falls back to the unnamed-user string.
                Text(number.name.ifBlank { context.getString(R.string.user_unnamed) }, style = MaterialTheme.typography.titleSmall)
                // The position is zero-padded to three digits, so 7 becomes "007". Both it and the
                // phone number are passed through ltr before going into the expiry_slot string.
                Text(
                    context.getString(R.string.expiry_slot, ltr(number.position.toString().padStart(3, '0')), ltr(number.phoneNumber)),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The timer icon checks the whole temporary list, so a user whose entry has a source
            // key shows the icon even though no timer card is listed for it above.
            if (temporaryList.any { it.position == number.position }) {
                Icon(Icons.Default.Schedule, contentDescription = context.getString(R.string.expiry_title))
            }
            TextButton(onClick = onSelect) { Text(context.getString(R.string.expiry_action)) }
        }
    }
}
