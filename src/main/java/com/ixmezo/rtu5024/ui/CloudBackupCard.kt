/*
 * Builds the settings card for cloud backup. From it the user can enable backup with a new
 * password, see the customer number and the time of the last successful backup, start a backup,
 * restore with a customer number and password, and disable backup. CloudBackupCard reads the
 * backup state, a busy flag and an optional message resource from the view model's state flows. It
 * keeps three local flags that decide which dialog is open. The action buttons only set these
 * flags, or call the backup directly. Each dialog clears its flag before calling the matching view
 * model method. The two input dialogs keep their own text state and enable confirm only for valid
 * input, so the view model receives only a matching password pair or a customer number that
 * normalizeId accepted.
 */
package com.ixmezo.rtu5024.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.backup.BackupCodec
import com.ixmezo.rtu5024.backup.CloudBackupProtocol
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.i18n.ltr

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Cloud-Backup aktivieren, Kundennummer und Sicherungsstand anzeigen, aus der Cloud
 * wiederherstellen und das Backup wieder deaktivieren.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CloudBackupCard(viewModel: IxmezoViewModel) {
    // The context supplies the app locale for the date format and is not used for anything else in
    // this composable.
    val context = LocalContext.current
    // collectAsState recomposes the card whenever the view model emits new backup state, busy flag
    // or message.
    val cloudBackup by viewModel.cloudBackup.collectAsState()
    val busy by viewModel.cloudBusy.collectAsState()
    val message by viewModel.cloudMessage.collectAsState()
    // These flags are local UI state, each tied to one dialog below, and are not part of the view
    // model.
    var enabling by remember { mutableStateOf(false) }
    var restoring by remember { mutableStateOf(false) }
    var disabling by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CardHeading(Icons.Default.CloudSync, stringResource(R.string.cloud_title))
            Text(
                stringResource(R.string.cloud_offer_text),
                style = MaterialTheme.typography.bodySmall,
            )

            // A null customer number means backup is not enabled, so the number, the date and the
            // failure notice are hidden, and the action row offers enable instead of backup now.
            val id = cloudBackup.customerId
            if (id != null) {
                CustomerIdCard(id)
                // Datum nach der in der App eingestellten Sprache darstellen, nicht nach
                // dem Geraetedefault.
                val dateFormat = DateTimeFormatter
                    .ofLocalizedDateTime(FormatStyle.SHORT)
                    .withLocale(context.appLocale())
                // lastSuccessAt is epoch milliseconds, and only a positive value counts as a real
                // backup; for example 0L shows the "no backup yet" text instead of a date.
                val lastBackup = cloudBackup.lastSuccessAt
                Text(
                    if (lastBackup > 0L) {
                        stringResource(
                            R.string.cloud_last_backup,
                            dateFormat.format(
                                Instant.ofEpochMilli(lastBackup)
                                    .atZone(ZoneId.systemDefault()),
                            ),
                        )
                    } else {
                        stringResource(R.string.cloud_no_backup_yet)
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                // The failure notice appears in addition to the last success date, so the user
                // sees both when the latest good backup was made and that a later attempt failed.
                if (cloudBackup.lastFailed) {
                    Text(
                        stringResource(R.string.cloud_last_failed),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The progress bar and the disabled buttons in the action row both follow the same
            // busy flag.
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The message is a string resource id and is turned into text here; null shows
            // nothing.
            message?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.primary)
            }

            // Aktionen brechen in schmalen Anzeigen auf eine zweite Zeile um.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The actions are emitted directly into the FlowRow, so they wrap as separate
                // items.
                CloudBackupActions(
                    id = id,
                    viewModel = viewModel,
                    busy = busy,
                    onShowEnable = { enabling = true },
                    onShowDisable = { disabling = true },
                    onShowRestore = { restoring = true },
                )
            }
        }
    }

    // The flag is cleared before enableCloudBackup runs, which removes the dialog and discards its
    // typed password state.
    if (enabling) {
        PasswordPairDialog(
            onDismiss = { enabling = false },
            onConfirm = {
                enabling = false
                viewModel.enableCloudBackup(it)
            },
        )
    }

    // The restore dialog hands over the customer number already normalized, not the raw typed
    // text.
    if (restoring) {
        RestoreDialog(
            onDismiss = { restoring = false },
            onConfirm = { customerId, password ->
                restoring = false
                viewModel.restoreCloudBackup(customerId, password)
            },
        )
    }

    // The two outcomes differ only in the Boolean passed to disableCloudBackup: the confirm button
    // passes true with the delete label, and the keep button passes false.
    if (disabling) {
        AlertDialog(
            onDismissRequest = { disabling = false },
            title = { Text(stringResource(R.string.cloud_disable)) },
            text = { Text(stringResource(R.string.cloud_disable_text)) },
            confirmButton = {
                TextButton(onClick = {
                    disabling = false
                    viewModel.disableCloudBackup(true)
                }) { Text(stringResource(R.string.cloud_disable_delete)) }
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start) {
                    // Cancel and keep share the dismiss slot through this Row, so the dialog shows
                    // three buttons.
                    TextButton(onClick = { disabling = false }) {
                        Text(stringResource(R.string.action_cancel))
                    }
                    TextButton(onClick = {
                        disabling = false
                        viewModel.disableCloudBackup(false)
                    }) { Text(stringResource(R.string.cloud_disable_keep)) }
                }
            },
        )
    }
}

/**
 * Asks for a new password twice and enables confirm only when the first entry reaches
 * BackupCodec.MIN_PASSWORD_LENGTH and equals the repeat. Mismatching entries therefore never reach
 * onConfirm. For example, "abcdefgh" against "abcdefg" marks the repeat field as an error and
 * keeps the button disabled.
 */
@Composable
private fun PasswordPairDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The text state lives only while the dialog is composed, so reopening the dialog starts with
    // empty fields.
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.cloud_choose_password)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.cloud_password_warning),
                    style = MaterialTheme.typography.bodySmall,
                )
                SecretField(password, { password = it }, stringResource(R.string.backup_password))
                // The error mark waits until something is typed, so an empty repeat field is not
                // flagged as wrong.
                SecretField(
                    repeat,
                    { repeat = it },
                    stringResource(R.string.cloud_password_repeat),
                    isError = repeat.isNotEmpty() && repeat != password,
                )
            }
        },
        confirmButton = {
            // Mindestens 8 Zeichen und identische Wiederholung
            TextButton(
                onClick = { onConfirm(password) },
                enabled = password.length >= BackupCodec.MIN_PASSWORD_LENGTH && password == repeat,
            ) { Text(stringResource(R.string.cloud_enable)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * Collects a customer number and a password for restoring. The number is uppercased as it is typed
 * and checked through CloudBackupProtocol.normalizeId on every recomposition. Confirm is enabled
 * only when that check returns a value and the password is not empty, and the normalized form is
 * what onConfirm receives.
 */
@Composable
private fun RestoreDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    var id by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // normalizeId returns null for input it rejects; the same value drives the field error, the
    // button state and the value handed to onConfirm.
    val normalized = CloudBackupProtocol.normalizeId(id)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.cloud_restore)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.cloud_restore_detail),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The field shows an error only for non-blank text that fails normalization, so an
                // empty field stays neutral.
                OutlinedTextField(
                    value = id,
                    onValueChange = { id = it.uppercase() },
                    label = { Text(stringResource(R.string.cloud_customer_id)) },
                    singleLine = true,
                    isError = id.isNotBlank() && normalized == null,
                    textStyle = LtrInputStyle(),
                )
                // Restore requires only a non-empty password, with no minimum length check, unlike
                // the enable dialog.
                SecretField(password, { password = it }, stringResource(R.string.backup_password_import))
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(normalized!!, password) },
                enabled = normalized != null && password.isNotEmpty(),
            ) { Text(stringResource(R.string.cloud_restore)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * A single-line masked field with a password keyboard. Both dialogs use it, and it shares
 * LtrInputStyle with the customer number field.
 */
@Composable
private fun SecretField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    isError: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
        ),
        textStyle = LtrInputStyle(),
    )
}

/**
 * The customer number in its grouped form (XXXX-XXXX-…), with buttons to copy it and to share it,
 * since it is needed with the password to restore.
 */
@Composable
fun CustomerIdCard(id: String) {
    val context = LocalContext.current
    // The grouped form is used for display, for the clipboard and for the share text alike, so
    // copied or shared numbers keep the grouping.
    val formatted = CloudBackupProtocol.formatId(id)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.cloud_customer_id), style = MaterialTheme.typography.labelLarge)
            // SelectionContainer lets the user select the number by hand besides the copy button.
            SelectionContainer {
                Text(formatted.ltr(), style = MaterialTheme.typography.titleMedium)
            }
            Text(
                stringResource(R.string.cloud_customer_id_note),
                style = MaterialTheme.typography.bodySmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The clip is labelled with the customer number string resource and carries the
                // formatted number as plain text.
                TextButton(onClick = {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText(context.getString(R.string.cloud_customer_id), formatted),
                    )
                }) { Text(stringResource(R.string.cloud_copy)) }
                // A chooser is always shown instead of a default app, and the number is embedded
                // in the cloud_share_text resource.
                TextButton(onClick = {
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.cloud_share_text, formatted))
                    context.startActivity(
                        Intent.createChooser(send, context.getString(R.string.cloud_share)),
                    )
                }) { Text(stringResource(R.string.cloud_share)) }
            }
        }
    }
}

/**
 * The card's actions by state: without a customer number enable or restore; with one back up now,
 * restore or disable. Nothing can be started while a cloud action runs.
 */
@Composable
fun CloudBackupActions(
    id: String?,
    viewModel: IxmezoViewModel,
    busy: Boolean,
    onShowEnable: () -> Unit,
    onShowDisable: () -> Unit,
    onShowRestore: () -> Unit,
) {
    // The first button depends on whether a customer number exists: enable opens the password
    // dialog, while backup now calls the view model directly without a dialog.
    if (id == null) {
        Button(onClick = onShowEnable, enabled = !busy) {
            Text(stringResource(R.string.cloud_enable))
        }
    } else {
        Button(onClick = { viewModel.cloudBackupNow() }, enabled = !busy) {
            Text(stringResource(R.string.cloud_backup_now))
        }
    }
    // Restore is offered regardless of whether a customer number is set.
    OutlinedButton(onClick = onShowRestore, enabled = !busy) {
        Text(stringResource(R.string.cloud_restore))
    }
    // Disable appears only when a customer number exists and, like enable and restore, only opens
    // a dialog through its callback.
    if (id != null) {
        TextButton(onClick = onShowDisable, enabled = !busy) {
            Text(stringResource(R.string.cloud_disable))
        }
    }
}
