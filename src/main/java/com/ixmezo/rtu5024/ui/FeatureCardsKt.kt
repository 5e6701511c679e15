@file:JvmName("FeatureCardsKt")

package com.ixmezo.rtu5024.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixmezo.rtu5024.data.GateSettings
import com.ixmezo.rtu5024.health.HealthPolicy
import java.util.Locale

// Small state helpers used by the SIM balance card: reading and writing its settings,
// editing flag, and text fields, plus a formatter that turns a cent amount into display text.

private fun settingsValue(settings: State<GateSettings>): GateSettings = settings.value

private fun editingValue(editing: State<Boolean>): Boolean = editing.value

/**
 * Writing the value of a Compose MutableState recomposes every composable that reads it, so
 * toggling editing redraws the card.
 */
private fun setEditingValue(editing: MutableState<Boolean>, value: Boolean) { editing.value = value }

/**
 * A null amount yields an empty string rather than a formatted zero. Formatting uses Locale.ROOT,
 * not the device locale.
 */
private fun formatAmount(cents: Long?): String = cents?.let { HealthPolicy.formatAmount(it, Locale.ROOT) } ?: ""

private fun balanceValue(balance: State<String>): String = balance.value

private fun setBalanceValue(balance: MutableState<String>, text: String) { balance.value = text }

private fun costValue(cost: State<String>): String = cost.value

private fun setCostValue(cost: MutableState<String>, text: String) { cost.value = text }

private fun warnValue(warn: State<String>): String = warn.value

private fun setWarnValue(warn: MutableState<String>, text: String) { warn.value = text }

private fun validValue(valid: State<String>): String = valid.value

private fun setValidValue(valid: MutableState<String>, text: String) { valid.value = text }
