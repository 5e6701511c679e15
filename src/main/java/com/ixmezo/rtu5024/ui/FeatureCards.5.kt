package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.health.HealthPolicy
import com.ixmezo.rtu5024.i18n.appLocale
import java.time.format.FormatStyle

/**
 * Shows the estimated SIM balance, its reply count and validity date, and opens a dialog to edit
 * them. Amounts are handled as cents.
 */
@Composable
fun SimBalanceCard(viewModel: IxmezoViewModel) {
    // Cent-Betrag als Eingabetext, leer ohne Wert.
    fun amount(cents: Long?): String =
        cents?.let { java.math.BigDecimal.valueOf(it, 2).toPlainString() } ?: ""

    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val locale = context.appLocale()
    val requestNotifications = rememberNotificationRequest()
    var editing by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CardHeading(Icons.Default.SimCard, context.getString(R.string.balance_title))
            val gs = settings
            val estimated = gs.estimatedBalanceCents
            // The colour follows HealthPolicy.lowBalance for the whole settings, independent of
            // whether an estimate is set.
            Text(
                text = if (estimated != null) context.getString(
                    R.string.balance_estimated,
                    HealthPolicy.formatAmount(estimated, locale),
                ) else context.getString(R.string.balance_not_set),
                style = MaterialTheme.typography.titleMedium,
                color = if (HealthPolicy.lowBalance(gs))
                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            // The reply count is shown only next to an estimate.
            if (estimated != null) {
                Text(
                    context.resources.getQuantityString(
                        R.plurals.balance_replies,
                        gs.repliesSinceBalance,
                        gs.repliesSinceBalance,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            gs.validUntilEpochDay?.let { day ->
                val date = java.time.LocalDate.ofEpochDay(day)
                // The date is coloured as an error when HealthPolicy.validityEnding reports it for
                // today's date, which is read again on each recomposition.
                Text(
                    context.getString(
                        R.string.balance_valid_until,
                        java.time.format.DateTimeFormatter
                            .ofLocalizedDate(FormatStyle.MEDIUM)
                            .withLocale(locale)
                            .format(date),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (gs.let { HealthPolicy.validityEnding(it, java.time.LocalDate.now()) })
                        MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
            }
            Text(
                context.getString(R.string.balance_intro),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(onClick = { editing = true }) {
                Text(context.getString(R.string.balance_edit))
            }
        }
    }

    // The dialog state below is remembered only while editing is true. Closing the dialog drops
    // it, so each opening starts again from the current settings.
    if (editing) {
        val cur = settings
        // amount renders cents with two decimals and no exponent form, e.g. 1250 becomes "12.50"
        // and null becomes an empty field.
        var balanceText by remember { mutableStateOf(amount(cur.estimatedBalanceCents)) }
        // A zero cost or threshold opens as an empty field, and a blank field saves as 0, so an
        // unset value round-trips unchanged.
        var costText by remember { mutableStateOf(amount(cur.costPerReplyCents.takeIf { it > 0 })) }
        var warnText by remember { mutableStateOf(amount(cur.warnBelowCents.takeIf { it > 0 })) }
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which LocalDate.parse below reads back
        // unchanged.
        var validText by remember {
            mutableStateOf(
                cur.validUntilEpochDay?.let { java.time.LocalDate.ofEpochDay(it).toString() } ?: ""
            )
        }
        // A blank balance means no estimate (null), unlike cost and warning, where blank means 0.
        val parsedBalance = if (balanceText.isBlank()) null else HealthPolicy.parseAmount(balanceText)
        val parsedCost = if (costText.isBlank()) 0L else HealthPolicy.parseAmount(costText)
        val parsedWarn = if (warnText.isBlank()) 0L else HealthPolicy.parseAmount(warnText)
        // Only the ISO yyyy-MM-dd form parses. An unreadable date becomes null and, because its
        // text is not blank, blocks saving.
        val parsedValid = if (validText.isBlank()) null
            else runCatching { java.time.LocalDate.parse(validText.trim()) }.getOrNull()
        // Leere Felder sind erlaubt; nur unlesbare Eingaben sperren das Speichern.
        val valid = !(
            (balanceText.isNotBlank() && parsedBalance == null) ||
                parsedCost == null || parsedWarn == null ||
                (validText.isNotBlank() && parsedValid == null)
            )
        val decimalKb = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        // Save is enabled only while valid holds, and valid requires parsedCost and parsedWarn to
        // be non-null, so the non-null assertions in the click handler depend on that.
        // Notification permission is requested only when a warning threshold above zero or a
        // validity date is saved.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text(context.getString(R.string.balance_title)) },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = balanceText,
                        onValueChange = { balanceText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_label)) },
                        singleLine = true,
                        keyboardOptions = decimalKb,
                        textStyle = LtrInputStyle(),
                    )
                    OutlinedTextField(
                        value = costText,
                        onValueChange = { costText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_cost)) },
                        singleLine = true,
                        keyboardOptions = decimalKb,
                        textStyle = LtrInputStyle(),
                    )
                    OutlinedTextField(
                        value = warnText,
                        onValueChange = { warnText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_warn)) },
                        singleLine = true,
                        keyboardOptions = decimalKb,
                        textStyle = LtrInputStyle(),
                    )
                    // Unlike the amount fields, this one keeps the default keyboard because the
                    // date is typed with dashes.
                    OutlinedTextField(
                        value = validText,
                        onValueChange = { validText = it.normalizeDigits() },
                        label = { Text(context.getString(R.string.balance_valid)) },
                        singleLine = true,
                        textStyle = LtrInputStyle(),
                    )
                    if (!valid) {
                        Text(
                            context.getString(R.string.balance_invalid),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.setSimBalance(
                            parsedBalance,
                            parsedCost!!,
                            parsedWarn!!,
                            parsedValid?.toEpochDay(),
                        )
                        if (parsedWarn > 0 || parsedValid != null) requestNotifications()
                        editing = false
                    },
                    enabled = valid,
                ) { Text(context.getString(R.string.balance_save)) }
            },
            dismissButton = {
                TextButton(onClick = { editing = false }) {
                    Text(context.getString(R.string.balance_cancel))
                }
            },
        )
    }
}
