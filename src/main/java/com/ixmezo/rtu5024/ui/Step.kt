/*
 * Runs a first-run wizard as one Compose screen. A saveable Step value picks which page the when
 * block draws. The local next and previous functions decide the page order by branching on
 * restorePath; the only exception is the DETECT page, which jumps straight back to DEVICE. Form
 * values sit in saveable local state, seeded from the view model's credentials and gates flows.
 * They reach the view model only through button-triggered calls to save, renameGate, importBackup,
 * restoreCloudBackup and detectFamily. StepPage gives every page the same scrolling column: a
 * title, the page content, then a Back/Next row.
 */
package com.ixmezo.rtu5024.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.backup.CloudBackupProtocol
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.i18n.ltr
import com.ixmezo.rtu5024.sms.FamilyDetection
import com.ixmezo.rtu5024.sms.SmsMode
import java.time.ZoneId

/**
 * Navigation does not use the declaration order; next and previous spell out each transition.
 * Because the value is an enum, rememberSaveable can keep it across activity recreation.
 */
private enum class Step { LANGUAGE, START, RESTORE, NAME, DEVICE, SIM, TIMEZONE, PERMISSIONS, DETECT, BACKUP, DONE }

/**
 * First-run wizard. A new gate goes LANGUAGE, START, NAME, DEVICE, SIM, TIMEZONE, PERMISSIONS,
 * DETECT, BACKUP, DONE; a restore goes LANGUAGE, START, RESTORE, PERMISSIONS, DONE. Name, model,
 * number, password and zone are saved on the way; DONE calls [onDone].
 */
@Composable
fun OnboardingScreen(viewModel: IxmezoViewModel, onDone: () -> Unit) {
    // Every string below is looked up through this context, each time the page recomposes.
    val context = LocalContext.current
    // Each collected flow recomposes the screen when it changes, so pages read the view model's
    // current credentials, gates and messages rather than a snapshot.
    val credentials by viewModel.credentials.collectAsState()
    val gates by viewModel.gates.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    val detection by viewModel.detection.collectAsState()
    val backupMessage by viewModel.backupMessage.collectAsState()
    val cloudBackup by viewModel.cloudBackup.collectAsState()
    val cloudBusy by viewModel.cloudBusy.collectAsState()
    val cloudMessage by viewModel.cloudMessage.collectAsState()

    // Saveable, so a language change (which recreates the activity) keeps the wizard's place.
    var step by rememberSaveable { mutableStateOf(Step.LANGUAGE) }
    // Set on the START page and read by both next and previous, so it decides the branch in both
    // directions. Changing it later means going back to START.
    var restorePath by rememberSaveable { mutableStateOf(false) }
    // The initial value is read only on first composition, or restored after recreation. If the
    // current gate is not in the list, the field starts empty, and later changes to gates do not
    // overwrite what the user typed.
    var name by rememberSaveable { mutableStateOf(gates.find { it.id == viewModel.gate }?.name.orEmpty()) }
    // null stands for "unknown": the saved model stays as it is until detection picks one.
    var model by rememberSaveable { mutableStateOf<DeviceModel?>(credentials.model) }
    // Editable copies of the stored credentials. They change nothing in the view model until save
    // passes them on.
    var phone by rememberSaveable { mutableStateOf(credentials.phoneNumber) }
    var password by rememberSaveable { mutableStateOf(credentials.password) }
    var zoneId by rememberSaveable { mutableStateOf(credentials.zoneId) }
    // Used only by the restore page. They start empty on a fresh start and are never part of the
    // saved credentials.
    var backupPassword by rememberSaveable { mutableStateOf("") }
    var customerId by rememberSaveable { mutableStateOf("") }
    var cloudPassword by rememberSaveable { mutableStateOf("") }

    // Returns the page after from. Example: from PERMISSIONS with restorePath true it returns
    // DONE, and with false it returns DETECT. BACKUP and DONE both map to DONE, so calling next on
    // the last page stays put.
    fun next(from: Step): Step = when (from) {
        Step.LANGUAGE -> Step.START
        Step.START -> if (restorePath) Step.RESTORE else Step.NAME
        Step.RESTORE -> Step.PERMISSIONS
        Step.NAME -> Step.DEVICE
        Step.DEVICE -> Step.SIM
        Step.SIM -> Step.TIMEZONE
        Step.TIMEZONE -> Step.PERMISSIONS
        Step.PERMISSIONS -> if (restorePath) Step.DONE else Step.DETECT
        Step.DETECT -> Step.BACKUP
        Step.BACKUP, Step.DONE -> Step.DONE
    }

    // Mirrors next in reverse, using the same restorePath branch. LANGUAGE maps to itself, and the
    // BackHandler is disabled there anyway.
    fun previous(from: Step): Step = when (from) {
        Step.LANGUAGE, Step.START -> Step.LANGUAGE
        Step.RESTORE, Step.NAME -> Step.START
        Step.DEVICE -> Step.NAME
        Step.SIM -> Step.DEVICE
        Step.TIMEZONE -> Step.SIM
        Step.PERMISSIONS -> if (restorePath) Step.RESTORE else Step.TIMEZONE
        Step.DETECT -> Step.PERMISSIONS
        Step.BACKUP -> Step.DETECT
        Step.DONE -> if (restorePath) Step.PERMISSIONS else Step.BACKUP
    }

    // Saves the credentials as they stand in the wizard; onSaved runs only when the view model
    // accepted them (a refusal leaves its message in syncMessage).
    fun save(saveModel: DeviceModel, onSaved: () -> Unit) =
        viewModel.saveCredentials(phone.trim(), password.trim(), zoneId, saveModel, onSaved)

    // Every answer moves on, granted or not; the app asks again where a permission is missing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { step = next(Step.PERMISSIONS) }
    // The import uses the password as typed when the file comes back. Only a restored value of
    // true moves past RESTORE; otherwise the user stays on the page, which shows backupMessage.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.importBackup(uri, backupPassword) { restored -> if (restored) step = next(Step.RESTORE) }
        }
    }

    // On LANGUAGE the handler is off, so a system back press goes to whatever handles back outside
    // this screen, not back into the wizard.
    BackHandler(enabled = step != Step.LANGUAGE) { step = previous(step) }

    when (step) {
        // The first page passes a null onBack, so StepPage draws only the Next button.
        Step.LANGUAGE -> StepPage(
            title = context.getString(R.string.onboarding_welcome_title),
            onBack = null,
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = { step = next(Step.LANGUAGE) },
        ) {
            Text(context.getString(R.string.onboarding_welcome_text))
            Text(context.getString(R.string.onboarding_language_question), style = MaterialTheme.typography.titleMedium)
            LanguageCard()
        }

        Step.START -> StepPage(
            title = context.getString(R.string.onboarding_start_title),
            onBack = { step = previous(Step.START) },
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = { step = next(Step.START) },
        ) {
            Text(context.getString(R.string.onboarding_start_text))
            // The two rows act as a radio pair: exactly one is selected, depending on restorePath.
            ChoiceRow(
                context.getString(R.string.onboarding_start_new),
                context.getString(R.string.onboarding_start_new_detail),
                selected = !restorePath,
            ) { restorePath = false }
            ChoiceRow(
                context.getString(R.string.onboarding_start_restore),
                context.getString(R.string.onboarding_start_restore_detail),
                selected = restorePath,
            ) { restorePath = true }
        }

        Step.RESTORE -> StepPage(
            title = context.getString(R.string.onboarding_restore_question),
            onBack = { step = previous(Step.RESTORE) },
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = { step = next(Step.RESTORE) },
        ) {
            Text(context.getString(R.string.onboarding_restore_detail))
            // From a backup file: the password first, then the file picker.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CardHeading(Icons.Default.Backup, context.getString(R.string.backup_title))
                    OutlinedTextField(
                        value = backupPassword,
                        onValueChange = { backupPassword = it },
                        label = { Text(context.getString(R.string.backup_password_import)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Any MIME type can be picked. The button stays disabled until a password is
                    // typed, because importLauncher passes backupPassword along with the chosen
                    // file.
                    OutlinedButton(
                        onClick = { importLauncher.launch(arrayOf("*/*")) },
                        enabled = backupPassword.isNotEmpty(),
                    ) { Text(context.getString(R.string.backup_import)) }
                    backupMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                }
            }
            // From the cloud: customer id and the backup password.
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CardHeading(Icons.Default.CloudDownload, context.getString(R.string.cloud_restore))
                    Text(context.getString(R.string.cloud_restore_detail), style = MaterialTheme.typography.bodySmall)
                    // Recomputed from the current text on every recomposition. A null result marks
                    // the field as an error and keeps the restore button disabled.
                    val normalized = CloudBackupProtocol.normalizeId(customerId)
                    // Input is upper-cased as it is typed. A blank field is not shown as an error,
                    // only a non-blank one that fails normalization.
                    OutlinedTextField(
                        value = customerId,
                        onValueChange = { customerId = it.uppercase() },
                        label = { Text(context.getString(R.string.cloud_customer_id)) },
                        isError = customerId.isNotBlank() && normalized == null,
                        singleLine = true,
                        textStyle = LtrInputStyle(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = cloudPassword,
                        onValueChange = { cloudPassword = it },
                        label = { Text(context.getString(R.string.backup_password_import)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The button can only be clicked while normalized is non-null, because enabled
                    // requires it, so the !! has a value here. Disabling the button while
                    // cloudBusy is true keeps a second request from starting before the first
                    // finishes.
                    OutlinedButton(
                        onClick = {
                            viewModel.restoreCloudBackup(normalized!!, cloudPassword) { step = next(Step.RESTORE) }
                        },
                        enabled = normalized != null && cloudPassword.isNotEmpty() && !cloudBusy,
                    ) { Text(context.getString(R.string.cloud_restore)) }
                    // The progress bar is visible only while the view model reports cloudBusy;
                    // cloudMessage is a string resource id.
                    if (cloudBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    cloudMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.primary) }
                }
            }
        }

        // Unlike the other inputs, the name is sent to the view model as soon as Next is pressed,
        // before any credentials are saved.
        Step.NAME -> StepPage(
            title = context.getString(R.string.onboarding_name_question),
            onBack = { step = previous(Step.NAME) },
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = {
                // A blank name keeps the gate's current name.
                if (name.isNotBlank()) viewModel.renameGate(name.trim())
                step = next(Step.NAME)
            },
        ) {
            Text(context.getString(R.string.onboarding_name_detail))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(context.getString(R.string.gate_name)) },
                placeholder = { Text(context.getString(R.string.onboarding_name_placeholder)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Step.DEVICE -> StepPage(
            title = context.getString(R.string.onboarding_device_question),
            onBack = { step = previous(Step.DEVICE) },
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = { step = next(Step.DEVICE) },
        ) {
            Text(context.getString(R.string.onboarding_device_detail))
            // One row per DeviceModel entry, plus a final row for the unknown case, which maps to
            // null.
            DeviceModel.entries.forEach { m ->
                ChoiceRow(m.title, null, selected = model == m) { model = m }
            }
            ChoiceRow(
                context.getString(R.string.onboarding_device_unknown),
                context.getString(R.string.onboarding_device_unknown_detail),
                selected = model == null,
            ) { model = null }
            // Notes appear only for a concrete model; the unknown choice shows none.
            model?.let { DeviceModelNotes(context, it) }
        }

        // Next is enabled only with a non-blank phone and a password of exactly four characters
        // after trimming. For example, " 1234 " passes and "123" does not. The page advances only
        // from save's onSaved callback, so a refused save stays here and shows syncMessage.
        Step.SIM -> StepPage(
            title = context.getString(R.string.onboarding_sim_question),
            onBack = { step = previous(Step.SIM) },
            nextLabel = context.getString(R.string.onboarding_save_continue),
            nextEnabled = phone.isNotBlank() && password.trim().length == 4,
            // With an unknown model the stored one is kept until detection picks one.
            onNext = { save(model ?: credentials.model) { step = next(Step.SIM) } },
        ) {
            Text(context.getString(R.string.onboarding_sim_detail))
            CredentialFields(context, phone, { phone = it }, password, { password = it })
            Text(context.getString(R.string.onboarding_password_hint), style = MaterialTheme.typography.bodySmall)
            syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
        }

        // Passes the stored model rather than the local one, so this save updates phone, password
        // and zone as they stand in the fields without choosing a model. Like SIM, it moves on
        // only once the save is accepted.
        Step.TIMEZONE -> StepPage(
            title = context.getString(R.string.onboarding_timezone_question),
            onBack = { step = previous(Step.TIMEZONE) },
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = { save(credentials.model) { step = next(Step.TIMEZONE) } },
        ) {
            Text(context.getString(R.string.onboarding_timezone_detail))
            // The system default zone is shown only as a suggestion. zoneId changes only through
            // DeviceTimeZoneCard's callback, and the line under it echoes the current choice.
            Text(
                context.getString(R.string.onboarding_timezone_proposal, ZoneId.systemDefault().id),
                style = MaterialTheme.typography.bodySmall,
            )
            DeviceTimeZoneCard(zoneId) { zoneId = it }
            Text(context.getString(R.string.onboarding_timezone_chosen, zoneId), style = MaterialTheme.typography.titleSmall)
            syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
        }

        // Pressing Next skips the request entirely, and the launcher's callback advances in the
        // same way. Either path leads here to DONE or DETECT, depending on restorePath.
        Step.PERMISSIONS -> StepPage(
            title = context.getString(R.string.onboarding_permissions_title),
            onBack = { step = previous(Step.PERMISSIONS) },
            nextLabel = context.getString(R.string.onboarding_next),
            onNext = { step = next(Step.PERMISSIONS) },
        ) {
            Text(
                context.getString(
                    if (SmsMode.manual) R.string.onboarding_permissions_text_manual else R.string.onboarding_permissions_text,
                ),
            )
            // For example, in manual mode on Android 13 or later the list is CALL_PHONE and
            // POST_NOTIFICATIONS. In automatic mode on an older release it is SEND_SMS,
            // RECEIVE_SMS and CALL_PHONE. POST_NOTIFICATIONS is a runtime permission only from API
            // 33, hence the version check.
            Button(onClick = {
                // In manual mode the SMS app sends, so only calls and notifications are asked.
                val permissions = buildList {
                    if (!SmsMode.manual) {
                        add(Manifest.permission.SEND_SMS)
                        add(Manifest.permission.RECEIVE_SMS)
                    }
                    add(Manifest.permission.CALL_PHONE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                permissionLauncher.launch(permissions.toTypedArray())
            }) { Text(context.getString(R.string.onboarding_permissions_allow)) }
        }

        // Copied into a local val because detection is a delegated property, which Kotlin cannot
        // smart-cast. The branches below need result.family to be treated as non-null.
        Step.DETECT -> {
            val result = detection
            StepPage(
                title = context.getString(R.string.onboarding_detect_question),
                onBack = { step = previous(Step.DETECT) },
                // Until a verdict exists the step reads as skippable.
                nextLabel = context.getString(
                    if (result?.family == null) R.string.onboarding_detect_skip else R.string.onboarding_next,
                ),
                onNext = { step = next(Step.DETECT) },
            ) {
                Text(context.getString(R.string.onboarding_detect_detail))
                // The branch order matters. A running detection is checked first, so it hides any
                // earlier family verdict until it finishes.
                when {
                    result?.running == true -> {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                        Text(context.getString(R.string.detect_running))
                    }

                    result?.family != null -> {
                        DetectionVerdict(context, result)
                        // A clear verdict narrows the choice to that family's models.
                        Text(context.getString(R.string.onboarding_detect_pick), style = MaterialTheme.typography.titleSmall)
                        // A LEGACY verdict keeps models whose modern flag is false, MODERN keeps
                        // those where it is true, and any other family value lists every model.
                        // The highlight follows credentials.model, not the local model, so it
                        // moves only once the save shows up in the credentials flow.
                        DeviceModel.entries.filter {
                            when (result.family) {
                                FamilyDetection.Family.LEGACY -> !it.modern
                                FamilyDetection.Family.MODERN -> it.modern
                                else -> true
                            }
                        }.forEach { m ->
                            ChoiceRow(m.title, null, selected = credentials.model == m) {
                                // The choice is saved straight away with an empty callback, so the
                                // page stays put. The local model is updated too, so DEVICE shows
                                // the same choice if the user goes back.
                                model = m
                                save(m) {}
                            }
                        }
                        syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
                        // Starts a fresh detection. Once it begins running, the first branch
                        // replaces this list with the progress bar.
                        OutlinedButton(onClick = { viewModel.detectFamily() }) {
                            Text(context.getString(R.string.onboarding_detect_again))
                        }
                    }

                    else -> {
                        // Shown both before any detection has run and when one ended without a
                        // family.
                        OutlinedButton(onClick = { viewModel.detectFamily() }) {
                            Text(context.getString(R.string.detect_start))
                        }
                        // E.g. the SMS could not be sent.
                        syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
                    }
                }
                // Back to the model list to pick one by hand.
                TextButton(onClick = { step = Step.DEVICE }) {
                    Text(context.getString(R.string.onboarding_device_unknown_manual))
                }
            }
        }

        // Both labels lead to DONE. The label only signals whether cloud backup is already on, as
        // cloudBackup reports it.
        Step.BACKUP -> StepPage(
            title = context.getString(R.string.cloud_offer_title),
            onBack = { step = previous(Step.BACKUP) },
            nextLabel = context.getString(if (cloudBackup.enabled) R.string.onboarding_next else R.string.cloud_later),
            onNext = { step = next(Step.BACKUP) },
        ) {
            CloudBackupCard(viewModel)
        }

        // Next calls onDone directly here. The next function never leaves DONE, so onDone is the
        // only way out of the wizard.
        Step.DONE -> StepPage(
            title = context.getString(R.string.onboarding_done_title),
            onBack = { step = previous(Step.DONE) },
            nextLabel = context.getString(R.string.onboarding_finish),
            onNext = onDone,
        ) {
            // The summary values come from the credentials and gates flows, not the local fields,
            // so they show what the view model holds after either a new setup or a restore.
            Text(context.getString(R.string.onboarding_done_text))
            // Summary of what is stored now, after a restore too.
            Text(
                context.getString(
                    R.string.onboarding_summary,
                    gateName(gates.find { it.id == viewModel.gate }, gates),
                    ltr(credentials.phoneNumber),
                    credentials.model.title,
                    credentials.zoneId,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** One wizard page: title, the step's content, then Back (omitted when [onBack] is null) and Next. */
@Composable
private fun StepPage(
    title: String,
    onBack: (() -> Unit)?,
    nextLabel: String,
    onNext: () -> Unit,
    nextEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shared by every page, so the Back label text and the button sizes live only here.
    val context = LocalContext.current
    // imePadding comes before verticalScroll, so the scrolling area ends above the keyboard and
    // focused fields can scroll into view. The padding after verticalScroll insets the scrolled
    // content itself.
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
        // Both buttons have weight 1f. With Back present they split the row equally; when onBack
        // is null, Next takes the full width.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (onBack != null) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).heightIn(min = 52.dp)) {
                    Text(context.getString(R.string.action_back))
                }
            }
            Button(onClick = onNext, enabled = nextEnabled, modifier = Modifier.weight(1f).heightIn(min = 52.dp)) {
                Text(nextLabel)
            }
        }
    }
}
