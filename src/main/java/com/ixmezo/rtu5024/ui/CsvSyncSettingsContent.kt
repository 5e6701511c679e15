/*
 * Renders the CSV sync settings card in Compose from state the caller owns. The URL and slot
 * fields write straight into the MutableState holders passed in, while the sync config, loading
 * flag and range validity are only read. The URL and slot fields are locked whenever the sync
 * config is enabled. The preview button passes the current URL and zone to CsvController.preview.
 * The documentation button only sets docsState to true and leaves showing the docs to the caller.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.csv.CsvController
import com.ixmezo.rtu5024.csv.CsvSyncConfig
import com.ixmezo.rtu5024.i18n.ltr

/**
 * The class holds no state of its own, and rangeValid and zone are plain values fixed for this
 * instance, so a changed range or time zone appears only when the caller builds a new instance.
 */
internal class CsvSyncSettingsContent(
    private val context: Context,
    private val urlState: MutableState<String>,
    private val rangeValid: Boolean,
    private val zone: String,
    private val controller: CsvController,
    private val configState: State<CsvSyncConfig>,
    private val firstState: MutableState<String>,
    private val lastState: MutableState<String>,
    private val loadingState: State<Boolean>,
    private val docsState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Children are stacked top to bottom in source order with 12dp gaps, so reordering the
        // calls below reorders the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            CardHeading(Icons.Default.CloudDownload, context.getString(R.string.csv_title))
            Text(
                text = context.getString(R.string.csv_interval),
                style = MaterialTheme.typography.bodySmall
            )
            // Any text is accepted here, because the Uri keyboard type only hints the soft
            // keyboard and does no validation; while configState reports enabled the field is
            // read-only.
            OutlinedTextField(
                value = urlState.value,
                onValueChange = { urlState.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !configState.value.enabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                textStyle = LtrInputStyle(),
                label = { UrlLabel(context) }
            )
            Text(
                text = context.getString(R.string.csv_slots),
                style = MaterialTheme.typography.titleSmall
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Slot numbers accept at most three digits; any digit script is normalized
                OutlinedTextField(
                    value = firstState.value,
                    onValueChange = { value ->
                        if (value.length <= 3 && value.all { it.isDigit() })
                            firstState.value = normalizeDigits(value)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !configState.value.enabled,
                    label = { FirstSlotLabel(context) },
                    singleLine = false
                )
                // Same filter as the first slot. An edit that fails the check is dropped, so the
                // field keeps its old text: typing a fourth digit after "123" or a letter after
                // "12" changes nothing. The empty string passes, since all() on no characters is
                // true, which lets the user clear the field.
                OutlinedTextField(
                    value = lastState.value,
                    onValueChange = { value ->
                        if (value.length <= 3 && value.all { it.isDigit() })
                            lastState.value = normalizeDigits(value)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !configState.value.enabled,
                    label = { LastSlotLabel(context) },
                    singleLine = false
                )
            }
            // Two empty fields never show the error even when rangeValid is false; one non-empty
            // field is enough to show it.
            if (!rangeValid && (firstState.value.isNotEmpty() || lastState.value.isNotEmpty())) {
                Text(
                    text = context.getString(R.string.range_invalid),
                    color = MaterialTheme.colorScheme.error
                )
            }
            Text(
                text = context.getString(R.string.timezone_label, zone.ltr()),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = context.getString(R.string.csv_reserved_notice),
                style = MaterialTheme.typography.bodySmall
            )
            // The URL is read when the button is clicked, not when it is composed. A
            // whitespace-only URL keeps the button disabled, and a preview cannot be started while
            // loadingState is true. The enabled sync config does not disable this button.
            OutlinedButton(
                onClick = { controller.preview(urlState.value, zone) },
                enabled = urlState.value.isNotBlank() && !loadingState.value,
                content = { PreviewButtonLabel(context, loadingState) }
            )
            // Only sets the flag to true; clearing docsState again is up to the caller.
            TextButton(
                onClick = { docsState.value = true },
                content = { DocsButtonLabel(context) }
            )
        }
    }
}

/**
 * Each label composable reads its string from the passed Context on every recomposition.
 */
@Composable
private fun UrlLabel(context: Context) {
    Text(context.getString(R.string.csv_url))
}

@Composable
private fun FirstSlotLabel(context: Context) {
    Text(context.getString(R.string.csv_first))
}

@Composable
private fun LastSlotLabel(context: Context) {
    Text(context.getString(R.string.csv_last))
}

// While a preview request runs, the button reads as loading.
@Composable
private fun PreviewButtonLabel(context: Context, loading: State<Boolean>) {
    Text(context.getString(if (loading.value) R.string.csv_loading else R.string.csv_preview))
}

@Composable
private fun DocsButtonLabel(context: Context) {
    Text(context.getString(R.string.csv_documentation))
}
