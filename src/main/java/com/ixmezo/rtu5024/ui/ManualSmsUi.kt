/*
 * Two Compose cards for the manual flow. ManualReplyBar watches the view model's pendingReply and,
 * only while it is non-null, lets the user submit a reply pasted from the clipboard or typed into
 * a field. Both paths go through submit, which hands the text to the view model, clears the field
 * and confirms with a toast. StoreVariantCard shows either a selectable link with a button that
 * opens it, or a fallback contact line when the link is blank.
 */
package com.ixmezo.rtu5024.ui

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel

/**
 * Shown as selectable text in StoreVariantCard's fallback branch.
 */
private const val CONTACT_EMAIL = "kontakt@mail.example"

/**
 * Antwort-Leiste, nur sichtbar solange eine Antwort erwartet wird. Der Text kommt
 * aus der Zwischenablage oder aus dem Eingabefeld und wird an
 * [IxmezoViewModel.submitManualReply] übergeben.
 */
@Composable
fun ManualReplyBar(viewModel: IxmezoViewModel) {
    // collectAsState recomposes the bar whenever pendingReply changes. The early return below
    // drops the remembered text from composition, so the field starts empty each time the bar
    // reappears.
    val pending by viewModel.pendingReply.collectAsState()
    if (pending == null) return

    val context = LocalContext.current
    // Local to this composable, so submit receives a setter lambda to clear it.
    var text by remember { mutableStateOf("") }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CardHeading(Icons.Default.Sms, stringResource(R.string.manual_reply_title))
            Text(
                stringResource(R.string.manual_reply_hint),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.manual_reply_field)) },
                maxLines = 3,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Submits the clipboard text directly, not the field's content. If the clipboard
                // yields nothing usable, only a toast is shown and nothing is sent.
                Button(
                    onClick = {
                        val pasted = clipboardText(context)
                        if (pasted == null) {
                            Toast.makeText(context, R.string.manual_reply_empty, Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            submit(viewModel, context, { text = it }, pasted)
                        }
                    },
                ) { Text(stringResource(R.string.manual_reply_paste)) }
                // Disabled for empty or whitespace-only input. Typed text is passed untrimmed,
                // unlike the clipboard path, which trims.
                Button(
                    onClick = { submit(viewModel, context, { text = it }, text) },
                    enabled = text.isNotBlank(),
                ) { Text(stringResource(R.string.manual_reply_apply)) }
                // Only notifies the view model; the field is not cleared here.
                TextButton(onClick = { viewModel.discardManualReply() }) {
                    Text(stringResource(R.string.manual_reply_discard))
                }
            }
        }
    }
}

/**
 * Reads only the first clip item and coerces it to text. It returns null when there is no primary
 * clip, the clip has zero items, or the trimmed text is empty. For example, "  1234 \n" gives
 * "1234", while "   " gives null.
 */
private fun clipboardText(context: Context): String? {
    val clipboard =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboard.primaryClip ?: return null
    if (clip.itemCount <= 0) return null
    return clip.getItemAt(0).coerceToText(context)?.toString()?.trim()?.ifEmpty { null }
}

/**
 * The view model receives the reply before the field is cleared and the toast shown. setText
 * writes the caller's remembered state, because this plain function cannot hold Compose state
 * itself.
 */
private fun submit(
    viewModel: IxmezoViewModel,
    context: Context,
    setText: (String) -> Unit,
    reply: String,
) {
    viewModel.submitManualReply(reply)
    setText("")
    Toast.makeText(context, R.string.manual_reply_done, Toast.LENGTH_SHORT).show()
}

/**
 * Hinweis auf die Download-Variante. Ist keine URL hinterlegt, wird stattdessen
 * die Kontaktadresse angezeigt.
 */
@Composable
fun StoreVariantCard() {
    val context = LocalContext.current
    // Set to true when no activity handles the view intent and reset to false on the next
    // successful launch. It drives the error text below the button.
    var failed by remember { mutableStateOf(false) }
    val url = ""
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CardHeading(Icons.Default.Download, stringResource(R.string.manual_variant_title))
            Text(stringResource(R.string.manual_variant_text), style = MaterialTheme.typography.bodyMedium)
            // isNotBlank also treats a whitespace-only url as absent, which selects the contact
            // fallback.
            if (url.isNotBlank()) {
                SelectionContainer { Text(url) }
                Button(
                    onClick = {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if LocalContext
                            // is not an Activity context.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                            failed = false
                        } catch (_: ActivityNotFoundException) {
                            failed = true  // kein Browser installiert
                        }
                    },
                ) { Text(stringResource(R.string.manual_variant_link)) }
                if (failed) {
                    Text(
                        stringResource(R.string.manual_variant_no_browser),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            } else {
                Text(
                    stringResource(R.string.manual_variant_contact),
                    style = MaterialTheme.typography.bodySmall,
                )
                // SelectionContainer lets the user select and copy the address text.
                SelectionContainer { Text(CONTACT_EMAIL) }
            }
        }
    }
}
