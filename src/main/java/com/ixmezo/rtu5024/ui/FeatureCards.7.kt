package com.ixmezo.rtu5024.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Backup card with two flows: export asks for a password and then a target file, while import
 * picks a file and then asks for its password.
 */
@Composable
fun BackupCard(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val message by viewModel.backupMessage.collectAsState()
    // Holds the export password until the document picker returns a target.
    var exportPassword by remember { mutableStateOf<String?>(null) }
    var importUri by remember { mutableStateOf<Uri?>(null) }
    var askExport by remember { mutableStateOf(false) }

    // Export starts only when both a target and a password exist. The password is cleared on every
    // result, including cancel, so it is not kept between attempts.
    val exportLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/octet-stream"),
        onResult = { uri: Uri? ->
            val pw = exportPassword
            if (uri != null && pw != null) viewModel.exportBackup(uri, pw)
            exportPassword = null
        },
    )
    // A picked file sets importUri, which shows the import password dialog below. A cancelled pick
    // returns null, so no dialog appears.
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> importUri = uri },
    )

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.Backup, context.getString(R.string.backup_title))
            Text(context.getString(R.string.backup_intro), style = MaterialTheme.typography.bodySmall)
            Text(context.getString(R.string.backup_parallel_warning), style = MaterialTheme.typography.bodySmall)
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { askExport = true }) {
                    Text(context.getString(R.string.backup_export))
                }
                // Any file type can be picked. Nothing here checks the extension.
                OutlinedButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
                    Text(context.getString(R.string.backup_import))
                }
            }
        }
    }

    // Exports need at least 8 characters. The password is stored before launching because the
    // picker callback reads it. The name stamp has the form yyyyMMdd.
    if (askExport) {
        PasswordDialog(
            label = context.getString(R.string.backup_password),
            minLength = 8,
            onDismiss = { askExport = false },
            onConfirm = { pw ->
                askExport = false
                exportPassword = pw
                val stamp = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
                exportLauncher.launch("ixmezo-backup-$stamp.ixmezo")
            },
        )
    }

    // Import accepts any non-empty password. The dialog closes only when restoreBackup reports
    // success, so a failed restore leaves it open for another try.
    importUri?.let { uri ->
        PasswordDialog(
            label = context.getString(R.string.backup_password_import),
            minLength = 1,
            onDismiss = { importUri = null },
            onConfirm = { pw ->
                viewModel.restoreBackup(uri, pw) { restored -> if (restored) importUri = null }
            },
        )
    }
}
