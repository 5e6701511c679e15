package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.ManageSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.i18n.ltr
import com.ixmezo.rtu5024.sms.FamilyDetection
import com.ixmezo.rtu5024.ui.theme.IxmezoTheme
import kotlin.collections.listOfNotNull

/** Sums the hold durations of every command table entry, in seconds (at least 1). */
private fun routineDurationSecs(entries: List<IxmezoViewModel.CommandEntry>): Long =
    (entries.sumOf { it.seconds.toLong() * if (it.repeat > 0) it.repeat else 1 }).coerceAtLeast(1)


/**
 * Card that lets the user detect which board family the relay belongs to.
 * Detection is offered only once the credentials are configured and no
 * detection or sync is running, and asks for confirmation first.
 */
@Composable
fun DetectionCard(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val credentials = viewModel.credentials.collectAsState()
    val detection = viewModel.detection.collectAsState()
    val progress = viewModel.syncProgress.collectAsState()
    // remember keeps the flag across recompositions but not across a configuration change, which
    // closes the dialog.
    var confirm by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.ManageSearch, context.getString(R.string.detect_title))
            Text(context.getString(R.string.detect_intro), style = MaterialTheme.typography.bodySmall)
            // Read the state once into a local so every branch sees the same value and the null
            // checks below can smart-cast it.
            val result = detection.value
            when {
                // This branch is checked first, so a running detection hides any earlier verdict.
                // When no detection has been made yet, neither branch applies and only the intro
                // and button show.
                result?.running == true -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(context.getString(R.string.detect_running))
                }

                // The when on family below has no else branch, so a new Family value needs its own
                // string here.
                result?.family != null -> {
                    val verdict = when (result.family) {
                        FamilyDetection.Family.LEGACY -> R.string.detect_result_legacy
                        FamilyDetection.Family.MODERN -> R.string.detect_result_modern
                        FamilyDetection.Family.AMBIGUOUS -> R.string.detect_result_ambiguous
                        FamilyDetection.Family.NO_REPLY -> R.string.detect_result_none
                    }
                    Text(
                        context.getString(verdict),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Show the raw replies that led to the verdict.
                    listOfNotNull(result.legacyReply, result.modernReply).forEach { reply ->
                        Text(
                            context.getString(R.string.detect_reply, ltr(reply)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // This uses the same condition that enables the button, so the hint appears exactly
            // when missing credentials are why the button is disabled.
            if (!credentials.value.isConfigured()) {
                Text(
                    context.getString(R.string.detect_save_first),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The button is disabled while a detection runs or while sync progress is non-null.
            // This keeps a second detection from starting on top of either.
            OutlinedButton(
                onClick = { confirm = true },
                enabled = credentials.value.isConfigured() &&
                    result?.running != true && progress.value == null,
            ) {
                // The button's text labels it, so the icon has no description of its own.
                Icon(Icons.Default.ManageSearch, contentDescription = null)
                Text(context.getString(R.string.detect_action))
            }
        }
    }

    // detectFamily runs only from the confirm button. The flag is cleared before the call so the
    // dialog closes even if detection takes a while.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            icon = { Icon(Icons.Default.ErrorOutline, contentDescription = null) },
            title = { Text(context.getString(R.string.sms_cost_title)) },
            text = { Text(context.getString(R.string.detect_intro)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    viewModel.detectFamily()
                }) { Text(context.getString(R.string.detect_action)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) {
                    Text(context.getString(R.string.cancel))
                }
            },
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun FeatureCardsPreview() {
    IxmezoTheme(dynamicColor = false) {
        var signed = true
        // The password is held in state so typing in the preview updates the field.
        var password by remember { mutableStateOf("12345678") }
        Column(
            Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DeveloperCard()
            AdminPasswordCard(
                signedIn = signed,
                hasPassword = true,
                password = password,
                onPasswordChange = { password = it },
                onSignIn = { signed = true },
                onSignOut = { signed = false },
                onSave = {},
            )
            // This second card shows the signed-out form with an empty password.
            AdminPasswordCard(
                signedIn = false,
                hasPassword = true,
                password = "",
                onPasswordChange = {},
                onSignIn = {},
                onSignOut = {},
                onSave = {},
            )
        }
    }
}
