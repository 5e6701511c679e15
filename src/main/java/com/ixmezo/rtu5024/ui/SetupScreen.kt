/*
 * Builds the settings screen for one relay: the gate name, the relay SIM number, the
 * four-character password, the device model and the device time zone, plus cards for language,
 * detection, backups and branding. SetupScreen keeps the edited values in remembered state, seeded
 * from the credentials and the active gate. It passes each value down with a setter lambda, so the
 * section composables hold no state of their own. Nothing reaches the caller until Save, which
 * hands over all five values through onSave. The language and time-zone cards keep their own
 * dialog or selection state; the language choice takes effect at once, outside onSave.
 */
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
import com.ixmezo.rtu5024.sms.SmsMode
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.core.os.LocaleListCompat
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.Gate
import org.xmlpull.v1.XmlPullParser
import java.time.ZoneId
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    viewModel: IxmezoViewModel,
    credentials: RelayCredentials,
    onSave: (String, String, String, String, DeviceModel) -> Unit,
    onBack: (() -> Unit)? = null
) {
    // One Context resolves every string on the screen, and it is passed into the sections rather
    // than each section reading LocalContext.
    val context = LocalContext.current
    // Collected as Compose state, so the screen recomposes whenever the view model publishes a new
    // gate list or sync message.
    val gates by viewModel.gates.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()
    // Pre-fill the name with the currently selected gate, if it is known
    var name by remember { mutableStateOf(gates.find { it.id == viewModel.gate }?.name.orEmpty()) }
    // remember has no keys, so these fields are seeded once; if a different credentials object
    // arrives while the screen stays composed, the edited values are kept and the new ones are
    // ignored.
    var phone by remember { mutableStateOf(credentials.phoneNumber) }
    var password by remember { mutableStateOf(credentials.password) }
    var model by remember { mutableStateOf(credentials.model) }
    // Open/closed flag of the model dropdown, hoisted here so DeviceModelSection can stay
    // stateless.
    var modelMenu by remember { mutableStateOf(false) }
    // Changed only through DeviceTimeZoneCard's callback and persisted only when Save passes it to
    // onSave.
    var zoneId by remember { mutableStateOf(credentials.zoneId) }

    Scaffold(
        topBar = {
            TopAppBar(title = { TopBarTitle(viewModel) }, navigationIcon = { TopBarNavigationIcon(onBack, context) })
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // The navy container colour sits under SetupIntro's gradient, and white becomes the
            // default content colour for its texts.
            Card(shape = RoundedCornerShape(32.dp), colors = CardDefaults.cardColors(containerColor = BrandNavy, contentColor = Color.White)) {
                SetupIntro(context, model)
            }
            Card(Modifier.fillMaxWidth()) {
                GateNameSection(context, viewModel, name, { name = it }, gates)
            }
            LanguageCard()
            Card(Modifier.fillMaxWidth()) {
                DeviceModelSection(context, modelMenu, { modelMenu = it }, model, { model = it })
            }
            Card(Modifier.fillMaxWidth()) {
                CredentialsSection(context, phone, { phone = it }, password, { password = it })
            }
            DetectionCard(viewModel)
            DeviceTimeZoneCard(zoneId) { zoneId = it }
            CloudBackupCard(viewModel)
            BackupCard(viewModel)
            BrandingCard()
            // StoreVariantCard appears only while SmsMode.manual is true; otherwise the card is
            // left out of the layout entirely.
            if (SmsMode.manual) {
                StoreVariantCard()
            }
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) {
                SmsCostHint(context)
            }
            // syncMessage holds a string resource id; while it is null nothing is shown, and
            // otherwise it appears as error-coloured text just above Save.
            syncMessage?.let { Text(context.getString(it), color = MaterialTheme.colorScheme.error) }
            // Save is enabled only while the phone is non-blank and the password is exactly four
            // characters; the length is checked after trimming, as the password is saved.
            val enabled = phone.isNotBlank() && password.trim().length == 4
            // The name goes to onSave untrimmed, while phone and password are trimmed. For
            // example, a password of " 1234 " enables the button and is saved as "1234".
            Button(
                onClick = { onSave(name, phone.trim(), password.trim(), zoneId, model) },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            ) {
                SaveButtonContent(context)
            }
        }
    }
}

/** The gate switcher stands in the top bar, so the title names the gate being set up. */
@Composable
private fun TopBarTitle(viewModel: IxmezoViewModel) {
    GateSwitcher(viewModel)
}

/** Back arrow only when the caller gives a back action. */
@Composable
private fun TopBarNavigationIcon(onBack: (() -> Unit)?, context: Context) {
    if (onBack != null) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = context.getString(R.string.action_back))
        }
    }
}

/** Intro on the navy card: the chosen model, the headline and what setup needs. */
@Composable
private fun SetupIntro(context: Context, model: DeviceModel) {
    // The gradient runs from BrandNavy to BrandNavyEnd and is drawn over the whole card width
    // before the inner padding is applied.
    Column(
        Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(BrandNavy, BrandNavyEnd))).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(model.title, color = BrandSky, style = MaterialTheme.typography.labelMedium)
        Text(context.getString(R.string.setup_headline), style = MaterialTheme.typography.headlineSmall)
        Text(context.getString(R.string.setup_intro), color = BrandMuted)
    }
}

/** Name of the active gate; an empty name shows the numbered default as placeholder. */
@Composable
private fun GateNameSection(
    context: Context,
    viewModel: IxmezoViewModel,
    name: String,
    onName: (String) -> Unit,
    gates: List<Gate>,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CardHeading(Icons.Default.Router, context.getString(R.string.gate_section))
        OutlinedTextField(
            value = name,
            onValueChange = onName,
            label = { Text(context.getString(R.string.gate_name)) },
            placeholder = { Text(gateName(gates.firstOrNull { it.id == viewModel.gate }, gates)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The remove action sits inside the same card, directly under the name field.
        GateRemoveButton(viewModel)
    }
}

/** Model menu with the notes that apply to the chosen model. */
@Composable
private fun DeviceModelSection(
    context: Context,
    modelMenu: Boolean,
    onModelMenu: (Boolean) -> Unit,
    model: DeviceModel,
    onModel: (DeviceModel) -> Unit,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CardHeading(Icons.Default.SettingsRemote, context.getString(R.string.device_model))
        Box {
            // The button shows the current model's title, weighted to take the free width so the
            // arrow icon stays at the end.
            OutlinedButton(onClick = { onModelMenu(true) }, modifier = Modifier.fillMaxWidth()) {
                Text(model.title, modifier = Modifier.weight(1f))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            // Both dismissal and picking an item close the menu through onModelMenu(false), since
            // the open flag belongs to the caller.
            DropdownMenu(expanded = modelMenu, onDismissRequest = { onModelMenu(false) }) {
                // Lists every DeviceModel entry in declaration order; only the entry equal to the
                // current model gets a check icon.
                DeviceModel.entries.forEach { m ->
                    DropdownMenuItem(
                        text = { Text(m.title) },
                        onClick = { onModel(m); onModelMenu(false) },
                        leadingIcon = { if (m == model) Icon(Icons.Default.Check, contentDescription = null) },
                    )
                }
            }
        }
        // The notes read the current model, so they change as soon as a different model is picked
        // from the menu.
        DeviceModelNotes(context, model)
    }
}

/** Slot range and profile notes of a model; also shown by the onboarding wizard. */
@Composable
internal fun DeviceModelNotes(context: Context, model: DeviceModel) {
    // Both ends of the range come from model.slot: one from "1" and one from maxUsers as text. If
    // maxUsers were 200, the string would receive slot("1") and slot("200").
    Text(
        context.getString(R.string.device_slot_range, model.slot("1"), model.slot(model.maxUsers.toString())),
        style = MaterialTheme.typography.bodySmall,
    )
    // The model's modern flag chooses which of the two notes is shown; exactly one of them always
    // appears.
    Text(
        context.getString(if (model.modern) R.string.device_modern_note else R.string.device_profile_note),
        style = MaterialTheme.typography.bodySmall,
    )
    // An extra note is shown for RTU5015 only, in addition to the two lines above.
    if (model == DeviceModel.RTU5015) {
        Text(context.getString(R.string.device_5015_note), style = MaterialTheme.typography.bodySmall)
    }
}

/** Relay SIM number and the four-character password. */
@Composable
private fun CredentialsSection(
    context: Context,
    phone: String,
    onPhone: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CredentialFields(context, phone, onPhone, password, onPassword)
    }
}

/** Number and password fields; also used by the onboarding wizard. */
@Composable
internal fun CredentialFields(
    context: Context,
    phone: String,
    onPhone: (String) -> Unit,
    password: String,
    onPassword: (String) -> Unit,
) {
    OutlinedTextField(
        value = phone,
        onValueChange = { onPhone(normalizeDigits(it)) },
        label = { Text(context.getString(R.string.setup_sim_number)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        textStyle = LtrInputStyle(),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = password,
        onValueChange = { onPassword(normalizeDigits(it)) },
        label = { Text(context.getString(R.string.setup_password)) },
        supportingText = { Text(context.getString(R.string.password_four_digits)) },
        isError = password.isNotEmpty() && password.trim().length != 4,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        textStyle = LtrInputStyle(),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** The language tags the app ships, read from res/xml/locales_config.xml. */
private fun appLocaleTags(context: Context): List<String> {
    // Tags are collected in the order they appear in the XML resource.
    val tags = mutableListOf<String>()
    val parser = context.resources.getXml(R.xml.locales_config)
    try {
        // next() advances one pull event at a time until the end of the document; only start tags
        // named "locale" are inspected.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locale") {
                // The value is read from the android namespace attribute "name"; a locale element
                // without that attribute is skipped instead of adding null.
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "name")?.let(tags::add)
            }
        }
    } finally {
        // Closed in finally, so the resource parser is released even when parsing throws partway
        // through.
        parser.close()
    }
    return tags
}

/** One choice with a radio button, a title and an optional detail line. */
@Composable
internal fun ChoiceRow(title: String, detail: String?, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick, role = Role.RadioButton).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio button takes no clicks of its own; the row handles clicks,
        // and accessibility treats the row as one control.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title)
            detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * App language: the system default or one of the app's own locales. The choice goes to
 * AppCompatDelegate, which stores it and recreates the activity.
 */
@Composable
fun LanguageCard() {
    val context = LocalContext.current
    // Keyed on context, so the XML is parsed once per context rather than on every recomposition.
    val tags = remember(context) { appLocaleTags(context) }
    // Empty means the system default.
    var current by remember { mutableStateOf(AppCompatDelegate.getApplicationLocales()[0]?.language.orEmpty()) }
    // Updates the local selection first, so the radio rows redraw, and then hands the choice to
    // AppCompatDelegate.
    fun apply(tag: String) {
        current = tag
        AppCompatDelegate.setApplicationLocales(
            if (tag.isEmpty()) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag)
        )
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            CardHeading(Icons.Default.Language, context.getString(R.string.settings_language))
            Text(context.getString(R.string.settings_language_choose), style = MaterialTheme.typography.bodySmall)
            ChoiceRow(
                context.getString(R.string.settings_language_system),
                context.getString(R.string.settings_language_system_detail),
                selected = current.isEmpty(),
            ) { apply("") }
            tags.forEach { tag ->
                // Each language is named in itself, e.g. "Deutsch".
                val locale = Locale.forLanguageTag(tag)
                ChoiceRow(
                    locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) },
                    null,
                    selected = current == locale.language,
                ) { apply(tag) }
            }
        }
    }
}

/** Time zone of the device; dates of temporary access are computed in it. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DeviceTimeZoneCard(zoneId: String, onZoneId: (String) -> Unit) {
    val context = LocalContext.current
    var choosing by remember { mutableStateOf(false) }
    // Read on every recomposition, so the default follows the phone's current zone.
    val phoneZone = ZoneId.systemDefault().id
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.Public, context.getString(R.string.timezone_title))
            Text(context.getString(R.string.timezone_description), style = MaterialTheme.typography.bodySmall)
            Text(context.getString(R.string.timezone_label, zoneId), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { choosing = true }) { Text(context.getString(R.string.timezone_choose)) }
                // Disabled when the device zone already equals the phone's zone, since choosing it
                // would change nothing.
                TextButton(onClick = { onZoneId(phoneZone) }, enabled = zoneId != phoneZone) {
                    Text(context.getString(R.string.timezone_use_phone))
                }
            }
        }
    }
    // The dialog exists only while choosing is true. Closing it, whether by dismissal, Cancel or
    // picking a zone, removes it from composition.
    if (choosing) {
        // Forgotten when the dialog closes, so each opening starts with an empty search.
        var search by remember { mutableStateOf("") }
        // The full zone id list is sorted alphabetically once per opening of the dialog.
        val zones = remember { ZoneId.getAvailableZoneIds().sorted() }
        AlertDialog(
            onDismissRequest = { choosing = false },
            title = { Text(context.getString(R.string.timezone_choose)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it },
                        label = { Text(context.getString(R.string.timezone_search)) },
                        singleLine = true,
                    )
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // The filter is a case-insensitive substring match on the trimmed search.
                        // For example, "berlin" keeps "Europe/Berlin", while a blank search keeps
                        // every zone.
                        items(zones.filter { it.contains(search.trim(), ignoreCase = true) }) { id ->
                            Text(
                                id,
                                modifier = Modifier.fillMaxWidth().clickable { onZoneId(id); choosing = false }.padding(vertical = 10.dp),
                                color = if (id == zoneId) MaterialTheme.colorScheme.primary else Color.Unspecified,
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { choosing = false }) { Text(context.getString(R.string.action_cancel)) }
            },
        )
    }
}

/** SMS cost hint above the save button. */
@Composable
private fun SmsCostHint(context: Context) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(context.getString(R.string.sms_cost_title), style = MaterialTheme.typography.titleSmall)
        Text(context.getString(R.string.sms_cost_general), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Laid out in the Button's own row: the icon, an 8 dp gap and the save label.
 */
@Composable
private fun SaveButtonContent(context: Context) {
    Icon(Icons.Default.Save, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(context.getString(R.string.action_save))
}
