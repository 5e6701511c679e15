/*
 * Shows the relay's list of authorized phone numbers and lets the user add, edit or remove entries
 * locally, or start SMS commands to query, delete or sync slots. NumbersScreen reads credentials,
 * numbers, temporary access entries and sync state from IxmezoViewModel as Compose state and
 * redraws when they change. Every action that sends an SMS first passes through one shared
 * cost-confirmation dialog. The caller puts the notice text in smsMessage and the deferred action
 * in pendingSms, and the action runs only when the user confirms. UserDialog and SyncDialog only
 * check their input and report it back through callbacks; NumbersScreen decides what each callback
 * does.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.RelayCredentials
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.i18n.ltr

/**
 * Top-level screen. It keeps the dialog and search state locally, and every change to the stored
 * data goes through the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NumbersScreen(
    viewModel: IxmezoViewModel,
    onBack: () -> Unit,
    onCompare: () -> Unit,
) {
    val context = LocalContext.current
    // The model in the credentials gives both the slot count (maxUsers) and the zero-padding width
    // (slotDigits) used for search and display.
    val credentials by viewModel.credentials.collectAsState()
    val maxUsers = credentials.model.maxUsers
    val numbers by viewModel.authorizedNumbers.collectAsState()
    // These temporary access entries are not listed on this screen, but their positions count as
    // occupied and can lock the phone field in the user dialog.
    val pendingNumbers by viewModel.temporaryAccess.collectAsState()
    val syncProgress by viewModel.syncProgress.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    // A non-null editTarget opens UserDialog in edit mode; showAdd opens it empty. Both are
    // cleared together when the dialog closes.
    var editTarget by remember { mutableStateOf<AuthorizedNumber?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var showSync by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Holds the SMS action waiting for confirmation. While it is non-null the cost dialog is shown
    // with smsMessage as its text, so smsMessage must be set before or together with this value.
    var pendingSms by remember { mutableStateOf<(() -> Unit)?>(null) }
    var smsMessage by remember { mutableStateOf("") }
    Scaffold(topBar = { TopAppBar(title = { NumbersTitle(context) }, navigationIcon = { BackNavigationIcon(onBack, context) }) }) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                SummaryItem(context, maxUsers, onCompare, numbers, { showAdd = true }, syncProgress, { showSync = true })
            }
            item { ColumnHeaderItem(context) }
            // The progress card is added only while a sync runs, that is while syncProgress is
            // non-null.
            syncProgress?.let { progress -> item { SyncProgressItem(context, progress, viewModel) } }
            syncMessage?.let { message -> item { SyncMessageItem(context, message) } }
            item { SearchItem(search, { search = it }, context) }
            // Matches if the name contains the query in any letter case, if the phone number
            // contains it exactly, or if the zero-padded slot contains it. With slotDigits 3,
            // position 7 becomes "007", so the queries "07" and "007" both find it. A blank query
            // keeps every number.
            val visibleNumbers = numbers.filter { number ->
                search.isBlank() ||
                    number.name.contains(search, ignoreCase = true) ||
                    number.phoneNumber.contains(search) ||
                    number.position.toString().padStart(credentials.model.slotDigits, '0').contains(search)
            }
            // A single item covers both cases: no numbers at all, and numbers that the search
            // filtered out.
            if (visibleNumbers.isEmpty()) {
                item { EmptyListItem(context, numbers) }
            }
            // Items are keyed by slot position, so positions must be unique in the list;
            // LazyColumn rejects duplicate keys.
            items(visibleNumbers, key = { it.position }) { n -> NumberItem(n, context, { editTarget = it }, credentials, viewModel, syncProgress, { smsMessage = it }, { pendingSms = it }) }
        }
    }
    // The same dialog serves add and edit. Edit mode is chosen by editTarget being non-null.
    if (showAdd || editTarget != null) {
        // Slots used by either stored numbers or temporary access entries count as taken. This
        // stops a new user from landing on a slot that has a pending temporary grant.
        val occupied = (numbers.map { it.position } + pendingNumbers.map { it.position }).toSet()
        // True only when the slot being edited also has a temporary access entry; in that case the
        // phone field is disabled. When adding, editTarget is null, so no entry matches and the
        // result is false.
        val protectedPhone = pendingNumbers.any { it.position == editTarget?.position }
        UserDialog(editTarget, occupied, protectedPhone, { showAdd = false; editTarget = null }, { position, name, phone ->
            viewModel.updateNumberManually(position, name, phone)
            showAdd = false
            editTarget = null
        }, { position, name, phone ->
            smsMessage = context.getString(R.string.user_grant_cost_notice)
            pendingSms = {
                viewModel.authorizeNumber(name, phone, position)
                showAdd = false
                editTarget = null
            }
        }, editTarget?.let { target ->
            {
                // Remove is offered only in edit mode, because this lambda exists only when
                // editTarget is non-null; it deletes locally and closes the dialog.
                viewModel.deleteNumberLocally(target.position)
                editTarget = null
            }
        },
            allowDirectGrant = false,
            maxUsers = maxUsers)
    }
    // Both sync choices only set the notice and defer the view model call; the sync dialog stays
    // open until the SMS confirmation runs the action.
    if (showSync) {
        SyncDialog(maxUsers, numbers.size, { showSync = false }, {
            // The plural form and the count argument both come from the number of stored entries.
            // That number is how many slots a known-positions sync covers.
            smsMessage = context.resources.getQuantityString(R.plurals.sync_known_cost_notice, numbers.size, numbers.size)
            pendingSms = {
                viewModel.syncKnownPositions()
                showSync = false
            }
        }) { start, end ->
            smsMessage = context.resources.getQuantityString(R.plurals.sync_range_cost_notice, end - start + 1, end - start + 1, start, end)
            pendingSms = {
                viewModel.syncRange(start, end)
                showSync = false
            }
        }
    }
    // pendingSms is cleared before the action runs, so the cost dialog closes even if the action
    // reopens nothing. Dismissing or cancelling drops the action without running it.
    pendingSms?.let { confirmed ->
        AlertDialog(
            onDismissRequest = { pendingSms = null },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text(context.getString(R.string.sms_cost_title)) },
            text = { Text(smsMessage) },
            confirmButton = {
                TextButton(onClick = {
                    pendingSms = null
                    confirmed()
                }) { ConfirmActionLabel(context) }
            },
            dismissButton = { TextButton(onClick = { pendingSms = null }) { CancelActionLabel(context) } },
        )
    }
}

/**
 * Add or edit form for one slot. It checks the input and reports it through onSave or onSend; it
 * stores nothing itself. onSend is reachable only when allowDirectGrant is true, and onRemove only
 * when the caller supplies it. occupied holds the taken slots, phoneLocked disables the phone
 * field, and maxUsers bounds the position.
 */
@Composable
fun UserDialog(
    initial: AuthorizedNumber?,
    occupied: Set<Int>,
    phoneLocked: Boolean,
    onDismiss: () -> Unit,
    onSave: (Int, String, String) -> Unit,
    onSend: (Int, String, String) -> Unit,
    onRemove: (() -> Unit)?,
    allowDirectGrant: Boolean = true,
    maxUsers: Int = 200,
) {
    val context = LocalContext.current
    // When adding, the position defaults to the lowest free slot in 1..maxUsers. With occupied {1,
    // 2, 4} it starts as "3". If every slot is taken it starts empty, which keeps the form
    // invalid.
    var position by remember { mutableStateOf(initial?.position?.toString() ?: (1..maxUsers).firstOrNull { it !in occupied }?.toString().orEmpty()) }
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var phone by remember { mutableStateOf(initial?.phoneNumber.orEmpty()) }
    // Non-numeric or empty text gives null, which fails the validity check below.
    val pos = position.toIntOrNull()
    // Valid needs a position within 1..maxUsers that is either free or unchanged from the entry
    // being edited, plus a phone of 5 to 15 digits with an optional leading plus. A 4-digit number
    // or one with letters fails.
    val valid = pos != null && pos in 1..maxUsers && (initial?.position == pos || pos !in occupied) && phone.matches(Regex("\\+?[0-9]{5,15}"))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.getString(if (initial == null) R.string.user_add else R.string.user_edit)) },
        text = {
            Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(context.getString(R.string.user_local_save_note))
                OutlinedTextField(
                    name,
                    { name = it },
                    label = { NameLabel(context) },
                    singleLine = true,
                )
                // Input goes through normalizeDigits and has spaces removed before it is stored,
                // so the regex check above sees the stored text.
                OutlinedTextField(
                    phone,
                    { phone = normalizeDigits(it).replace(" ", "") },
                    textStyle = LtrInputStyle(),
                    enabled = !phoneLocked,
                    label = { PhoneLabel(context) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                if (phoneLocked) {
                    Text(
                        context.getString(R.string.expiry_change_phone_first),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(
                    position,
                    {
                        // A keystroke is ignored unless the whole text is digits and no longer
                        // than maxUsers has digits. For maxUsers 200 that allows up to 3
                        // characters, and "0" to "999" can be typed; the range check in valid
                        // rejects the rest.
                        if (it.length <= maxUsers.toString().length && it.all(Char::isDigit)) position = normalizeDigits(it)
                    },
                    enabled = initial == null,
                    isError = pos != null && pos in occupied && initial?.position != pos,
                    textStyle = LtrInputStyle(),
                    label = { PositionLabel(context, maxUsers) },
                )
                if (allowDirectGrant) {
                    // pos!! is reached only when valid is true, and valid already requires pos to
                    // be non-null.
                    TextButton(enabled = valid, onClick = { onSend(pos!!, name.trim(), phone) }) { DirectGrantLabel(context) }
                }
                if (onRemove != null) TextButton(onClick = onRemove) { RemoveLabel(context) }
            }
        },
        confirmButton = { TextButton(enabled = valid, onClick = { onSave(pos!!, name.trim(), phone) }) { UserSaveLabel(context) } },
        dismissButton = { TextButton(onClick = onDismiss) { UserCancelLabel(context) } },
    )
}

/**
 * Asks which slots to retrieve: every stored position, or a typed range. It only reports the
 * choice through onSyncKnown or onSync(start, end).
 */
@Composable
private fun SyncDialog(
    maxUsers: Int,
    knownCount: Int,
    onDismiss: () -> Unit,
    onSyncKnown: () -> Unit,
    onSync: (Int, Int) -> Unit,
) {
    val context = LocalContext.current
    var from by remember { mutableStateOf("1") }
    var to by remember { mutableStateOf("10") }
    val start = from.toIntOrNull()
    val end = to.toIntOrNull()
    // The range must start in 1..maxUsers and end between start and maxUsers, so a single slot
    // (from equals to) is allowed and a reversed range is not.
    val valid = start != null && end != null && start in 1..maxUsers && end in start..maxUsers
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.getString(R.string.sync_title)) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(context.getString(R.string.sync_intro))
                // Disabled when no numbers are stored, because there are no known positions to
                // retrieve.
                TextButton(enabled = knownCount > 0, onClick = onSyncKnown) { SyncKnownLabel(context, knownCount) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        from,
                        {
                            // Uses the same digits-only, length-capped filter as the position
                            // field in UserDialog; the from and to fields below share it.
                            if (it.length <= maxUsers.toString().length && it.all(Char::isDigit)) from = normalizeDigits(it)
                        },
                        modifier = Modifier.weight(1f),
                        label = { FromLabel(context) },
                    )
                    OutlinedTextField(
                        to,
                        {
                            if (it.length <= maxUsers.toString().length && it.all(Char::isDigit)) to = normalizeDigits(it)
                        },
                        modifier = Modifier.weight(1f),
                        label = { ToLabel(context) },
                    )
                }
                // One SMS per slot. For from 5 to 12 the count is 8. An invalid range shows the
                // allowed range message instead of a count.
                val count = if (valid) end!! - start!! + 1 else 0
                Text(
                    if (valid) {
                        context.resources.getQuantityString(R.plurals.sync_range_sms_count, count, count)
                    } else {
                        context.getString(R.string.device_invalid_range, maxUsers)
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    context.getString(R.string.sms_cost_general),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = { TextButton(enabled = valid, onClick = { onSync(start!!, end!!) }) { SyncConfirmLabel(context) } },
        dismissButton = { TextButton(onClick = onDismiss) { SyncCancelLabel(context) } },
    )
}

@Composable
private fun NumbersTitle(context: Context) {
    Text(context.getString(R.string.users_title))
}

@Composable
private fun BackNavigationIcon(onBack: () -> Unit, context: Context) {
    BackButton(onBack)
}

/**
 * Heading card: how many slots the app knows, and the add, retrieve and compare actions.
 * Retrieving is offered only while no sync runs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SummaryItem(
    context: Context,
    maxUsers: Int,
    onCompare: () -> Unit,
    numbers: List<AuthorizedNumber>,
    onAdd: () -> Unit,
    syncProgress: IxmezoViewModel.SyncProgress?,
    onSync: () -> Unit,
) {
    // The slot count is the number of entries the app has stored, shown against maxUsers, not a
    // count read from the relay.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CardHeading(Icons.Default.People, context.getString(R.string.users_headline))
            Text(context.getString(R.string.users_intro), style = MaterialTheme.typography.bodySmall)
            Text(
                context.getString(R.string.users_slots_recorded, numbers.size, maxUsers),
                style = MaterialTheme.typography.titleSmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onAdd) { Text(context.getString(R.string.user_add)) }
                // Retrieving is disabled while syncProgress is non-null, so a second sync cannot
                // start through this button.
                OutlinedButton(onClick = onSync, enabled = syncProgress == null) {
                    Text(context.getString(R.string.users_retrieve_from_relay))
                }
                TextButton(onClick = onCompare) { Text(context.getString(R.string.compare_action)) }
            }
        }
    }
}

@Composable
private fun ColumnHeaderItem(context: Context) {
    Text(
        context.getString(R.string.users_local_list_note),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Progress of a running sync: sent commands out of the total, with the stop button.
 */
@Composable
private fun SyncProgressItem(context: Context, progress: IxmezoViewModel.SyncProgress, viewModel: IxmezoViewModel) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The plural form follows the total; done and total are the format arguments, as in "3
            // of 12".
            Text(
                context.resources.getQuantityString(R.plurals.sync_progress, progress.total, progress.done, progress.total),
                style = MaterialTheme.typography.titleSmall,
            )
            // A zero total would divide by zero, so the bar shows empty instead. With done 3 and
            // total 12 it shows 0.25.
            LinearProgressIndicator(
                progress = { if (progress.total > 0) progress.done.toFloat() / progress.total else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(context.getString(R.string.sync_waits_for_reply), style = MaterialTheme.typography.bodySmall)
            // Stopping is delegated to the view model, which clears syncProgress and thereby
            // removes this card.
            TextButton(onClick = { viewModel.cancelSync() }) { Text(context.getString(R.string.sync_stop)) }
        }
    }
}

/**
 * Shows the view model's last sync or SMS message, given as a string resource id.
 */
@Composable
fun SyncMessageItem(context: Context, message: Int) {
    Card(Modifier.fillMaxWidth()) {
        Text(
            context.getString(message),
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun SearchItem(search: String, onSearch: (String) -> Unit, context: Context) {
    OutlinedTextField(
        search,
        onSearch,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        label = { Text(context.getString(R.string.search_users_hint)) },
        singleLine = true,
    )
}

/**
 * An empty list gets the empty-state texts; a search without hits gets the no-results text.
 */
@Composable
private fun EmptyListItem(context: Context, numbers: List<AuthorizedNumber>) {
    // numbers is the unfiltered list, so it tells an empty store apart from a search with no hits.
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (numbers.isEmpty()) {
            Text(context.getString(R.string.users_empty_title), style = MaterialTheme.typography.titleMedium)
            Text(context.getString(R.string.users_empty_hint), style = MaterialTheme.typography.bodySmall)
        } else {
            Text(context.getString(R.string.search_no_results), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * One stored number. Query and delete send an SMS, so they only hand their action to the cost
 * confirmation; they are disabled while a sync runs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NumberItem(
    number: AuthorizedNumber,
    context: Context,
    onEdit: (AuthorizedNumber) -> Unit,
    credentials: RelayCredentials,
    viewModel: IxmezoViewModel,
    syncProgress: IxmezoViewModel.SyncProgress?,
    onMessage: (String) -> Unit,
    onConfirm: (() -> Unit) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank name shows the unnamed placeholder instead of empty space.
            Text(number.name.ifBlank { context.getString(R.string.user_unnamed) }, style = MaterialTheme.typography.titleMedium)
            Text(ltr(number.phoneNumber), style = MaterialTheme.typography.bodyMedium)
            // The slot is zero-padded to slotDigits, the same padding the search filter matches
            // against.
            Text(
                context.getString(R.string.user_slot, ltr(number.position.toString().padStart(credentials.model.slotDigits, '0'))),
                style = MaterialTheme.typography.bodySmall,
            )
            // Only entries whose source is DEVICE count as confirmed by the relay; every other
            // source is shown as local and unconfirmed.
            Text(
                context.getString(
                    if (number.source == ValueSource.DEVICE) R.string.user_confirmed_by_relay else R.string.user_local_unconfirmed,
                ),
                color = if (number.source == ValueSource.DEVICE) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Sets the notice first, then hands the query to the cost confirmation; nothing is
                // sent until the user confirms.
                TextButton(enabled = syncProgress == null, onClick = {
                    onMessage(context.getString(R.string.user_query_cost_notice))
                    onConfirm { viewModel.queryNumber(number.position) }
                }) { Text(context.getString(R.string.action_query_sms)) }
                // Deleting here sends an SMS through the same confirmation, unlike the local
                // remove offered in the edit dialog.
                TextButton(enabled = syncProgress == null, onClick = {
                    onMessage(context.getString(R.string.user_delete_cost_notice))
                    onConfirm { viewModel.deleteNumber(number.position) }
                }) { Text(context.getString(R.string.user_delete_sms)) }
                // Editing only opens the local form, so it stays available during a sync.
                TextButton(onClick = { onEdit(number) }) { Text(context.getString(R.string.user_edit)) }
            }
        }
    }
}

/**
 * Label of the cost dialog's confirm button; the deferred action itself runs in NumbersScreen's
 * click handler.
 */
@Composable
private fun ConfirmActionLabel(context: Context) {
    Text(context.getString(R.string.action_send_sms_now))
}

@Composable
private fun CancelActionLabel(context: Context) {
    Text(context.getString(R.string.action_cancel))
}

@Composable
private fun NameLabel(context: Context) {
    Text(context.getString(R.string.user_name))
}

@Composable
private fun PhoneLabel(context: Context) {
    Text(context.getString(R.string.user_phone))
}

@Composable
private fun PositionLabel(context: Context, maxUsers: Int) {
    // Both range ends are passed as strings, the lower bound always being "1".
    Text(context.getString(R.string.device_slot_range, "1", maxUsers.toString()))
}

@Composable
private fun DirectGrantLabel(context: Context) {
    Text(context.getString(R.string.user_grant_sms))
}

@Composable
private fun RemoveLabel(context: Context) {
    Text(context.getString(R.string.user_remove_local))
}

@Composable
private fun UserSaveLabel(context: Context) {
    Text(context.getString(R.string.action_save_local))
}

@Composable
private fun UserCancelLabel(context: Context) {
    Text(context.getString(R.string.action_cancel))
}

@Composable
private fun SyncKnownLabel(context: Context, knownCount: Int) {
    // The known-slot count picks the plural form and is also its only format argument.
    Text(context.resources.getQuantityString(R.plurals.sync_known_slots, knownCount, knownCount))
}

@Composable
private fun FromLabel(context: Context) {
    Text(context.getString(R.string.range_from))
}

@Composable
private fun ToLabel(context: Context) {
    Text(context.getString(R.string.range_to))
}

@Composable
private fun SyncConfirmLabel(context: Context) {
    Text(context.getString(R.string.sync_review_and_start))
}

@Composable
private fun SyncCancelLabel(context: Context) {
    Text(context.getString(R.string.action_cancel))
}
