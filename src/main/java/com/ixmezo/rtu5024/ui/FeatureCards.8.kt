package com.ixmezo.rtu5024.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import java.time.LocalDate

private const val BACKUP_MIN_PASSWORD_LENGTH = 8

@Composable
fun BackupCard(viewModel: IxmezoViewModel) {
    // Plain remember, not saveable: if the activity is recreated while the file picker is open,
    // this resets to null and the create callback exports nothing.
    val exportPassword = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val importUri = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Uri?>(null) }
    // Saveable, so the export dialog survives recreation. The typed password inside it does not.
    val askExport = rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }

    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(DONTCARE_MIME)
    ) { uri ->
        val password = exportPassword.value
        // Cleared before the check so the password is dropped whether the user picked a file or
        // cancelled.
        exportPassword.value = null
        // A cancelled picker returns a null uri, so nothing is exported.
        if (uri != null && password != null) {
            viewModel.exportBackup(uri, password)
        }
    }
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> importUri.value = uri }

    SectionCard(title = stringResource(R.string.backup_title)) {
        Text(stringResource(R.string.backup_hint), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        LauncherButtons(
            onExportClick = { askExport.value = true },
            onImportClick = { openLauncher.launch(arrayOf(DONTCARE_MIME)) },
        )
        val message = viewModel.backupMessage.collectAsStateWithLifecycle().value
        // An empty message means there is nothing to report, so no extra line is shown.
        if (message.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
    }

    if (askExport.value) {
        PasswordDialog(
            label = stringResource(R.string.backup_password_save_label),
            minLength = BACKUP_MIN_PASSWORD_LENGTH,
            onDismiss = { askExport.value = false },
            onConfirm = { password ->
                askExport.value = false
                exportPassword.value = password
                createLauncher.launch("ixmezo-${LocalDate.now()}.tsbackup")
            },
        )
    }

    // A non-null uri shows the import dialog and null hides it. Both confirm and dismiss reset it,
    // so the dialog closes either way.
    importUri.value?.let { uri ->
        PasswordDialog(
            label = stringResource(R.string.backup_password_label),
            minLength = BACKUP_MIN_PASSWORD_LENGTH,
            onDismiss = { importUri.value = null },
            onConfirm = { password ->
                importUri.value = null
                viewModel.importBackup(uri, password)
            },
        )
    }
}

@Composable
private fun LauncherButtons(onExportClick: () -> Unit, onImportClick: () -> Unit) {
    Row(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = onExportClick, modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.backup_export))
        }
        Spacer(Modifier.width(8.dp))
        OutlinedButton(onClick = onImportClick, modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.backup_import))
        }
    }
}

@Composable
private fun PasswordDialog(
    label: String,
    minLength: Int,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Starts empty each time the dialog enters composition, so no earlier entry is shown again.
    var password by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = password.length >= minLength,
                onClick = { onConfirm(password) },
            ) { Text(ctx.getString(R.string.backup_password_ok)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ctx.getString(R.string.backup_password_cancel)) } },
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
