package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.RelayCredentials

/**
 * onSave receives name, phone, password, zoneId and model in that order. onBack may be null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    viewModel: IxmezoViewModel,
    credentials: RelayCredentials,
    onSave: (String, String, String, String, DeviceModel) -> Unit,
    onBack: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val gates by viewModel.gates.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    // Pre-fill the name with the currently selected gate, if it is known
    var name by remember { mutableStateOf(gates.find { it.id == viewModel.gate }?.name.orEmpty()) }
    // Like the other fields, these are seeded from credentials once; later changes to credentials
    // do not reset what the user typed.
    var phone by remember { mutableStateOf(credentials.phoneNumber) }
    var password by remember { mutableStateOf(credentials.password) }
    var model by remember { mutableStateOf(credentials.model) }
    var modelMenu by remember { mutableStateOf(false) }
    var zoneId by remember { mutableStateOf(credentials.zoneId) }

    // imePadding comes before verticalScroll, so the scroll viewport shrinks above the keyboard
    // and the lower fields stay reachable.
    Scaffold(
        topBar = {
            TopAppBar(title = { TopBarTitle(viewModel) }, navigationIcon = { TopBarNavigationIcon(onBack, context) })
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Card(shape = RoundedCornerShape(32.dp), colors = CardDefaults.cardColors(containerColor = brandNavy, contentColor = Color.White)) {
                SetupScreenCard1(context, model)
            }
            Card(Modifier.fillMaxWidth()) {
                SetupScreenCard2(context, viewModel, name, { name = it }, gates)
            }
            LanguageCard()
            Card(Modifier.fillMaxWidth()) {
                SetupScreenCard3(context, modelMenu, { modelMenu = it }, model, { model = it })
            }
            Card(Modifier.fillMaxWidth()) {
                SetupScreenCard4(context, phone, { phone = it }, password, { password = it })
            }
            DetectionCard(viewModel)
            DeviceTimeZoneCard(zoneId) { zoneId = it }
            CloudBackupCard(viewModel)
            BackupCard(viewModel)
            BrandingCard()
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) {
                SetupScreenSurfaceContent(context)
            }
            // syncMessage holds a string resource id; null shows nothing.
            syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
            // Save is enabled only while the phone is non-blank and the password is exactly four
            // characters; the length is checked before trimming.
            val enabled = phone.isNotBlank() && password.length == 4
            // Phone and password are trimmed on save, while the name is passed as typed.
            Button(
                onClick = { onSave(name, phone.trim(), password.trim(), zoneId, model) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            ) {
                SetupScreenButtonContent(context)
            }
        }
    }
}
