package com.ixmezo.rtu5024.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the per-gate settings ([GateSettings]) in SharedPreferences — the
 * counterpart to the encrypted credentials store. Nothing in here is a
 * secret, so plain preferences are used.
 *
 * One instance per gate.
 */
class GateSettingsStore private constructor(context: Context, gate: String) {

    /**
     * The default gate reads "gate_settings" and every other gate "gate_settings-<id>", so gates
     * never share a file.
     */
    private val prefs = context.getSharedPreferences(gateStorageName("gate_settings", gate), Context.MODE_PRIVATE)

    /**
     * load() runs during construction, so prefs must be declared above this line.
     */
    private val _settings = MutableStateFlow(load())

    /** The current settings. New values are delivered when [update] changes something. */
    val settings: StateFlow<GateSettings> = _settings.asStateFlow()

    private fun load() = GateSettings(
        openMethod = runCatching {
            // A missing key gives null and `!!` throws; an unknown name makes valueOf throw. Both
            // fall back to CALL.
            OpenMethod.valueOf(prefs.getString(KEY_OPEN_METHOD, null)!!)
        }.getOrDefault(OpenMethod.CALL),
        healthIntervalHours = prefs.getInt(KEY_HEALTH_HOURS, 0),
        lastProbeAt = prefs.getLong(KEY_PROBE_AT, 0),
        healthRefAt = prefs.getLong(KEY_HEALTH_REF_AT, 0),
        lastReplyAt = prefs.getLong(KEY_REPLY_AT, 0),
        alertedProbeAt = prefs.getLong(KEY_ALERTED_PROBE_AT, 0),
        balanceCents = if (prefs.contains(KEY_BALANCE)) prefs.getLong(KEY_BALANCE, 0) else null,
        balanceSetAt = prefs.getLong(KEY_BALANCE_AT, 0),
        costPerReplyCents = prefs.getLong(KEY_REPLY_COST, 0),
        repliesSinceBalance = prefs.getInt(KEY_REPLIES, 0),
        warnBelowCents = prefs.getLong(KEY_WARN_BELOW, 0),
        validUntilEpochDay = if (prefs.contains(KEY_VALID_UNTIL)) prefs.getLong(KEY_VALID_UNTIL, 0) else null,
        balanceAlerted = prefs.getBoolean(KEY_BALANCE_ALERTED, false),
        validityAlerted = prefs.getBoolean(KEY_VALIDITY_ALERTED, false),
    )

    /**
     * Changes the settings. Synchronized, so concurrent callers don't
     * overwrite each other's values: each transform sees the latest state.
     */
    @Synchronized
    fun update(transform: (GateSettings) -> GateSettings): GateSettings {
        val updated = transform(_settings.value)
        prefs.edit()
            .putString(KEY_OPEN_METHOD, updated.openMethod.name)
            .putInt(KEY_HEALTH_HOURS, updated.healthIntervalHours)
            .putLong(KEY_PROBE_AT, updated.lastProbeAt)
            .putLong(KEY_HEALTH_REF_AT, updated.healthRefAt)
            .putLong(KEY_REPLY_AT, updated.lastReplyAt)
            .putLong(KEY_ALERTED_PROBE_AT, updated.alertedProbeAt)
            .apply {
                // Null removes the key so that load() reads it back as null through contains().
                // Writing 0 would turn tracking on with a zero balance.
                updated.balanceCents?.let { putLong(KEY_BALANCE, it) } ?: remove(KEY_BALANCE)
            }
            .putLong(KEY_BALANCE_AT, updated.balanceSetAt)
            .putLong(KEY_REPLY_COST, updated.costPerReplyCents)
            .putInt(KEY_REPLIES, updated.repliesSinceBalance)
            .putLong(KEY_WARN_BELOW, updated.warnBelowCents)
            .apply {
                // Same as the balance: a removed key reads back as null, meaning no validity date.
                updated.validUntilEpochDay?.let { putLong(KEY_VALID_UNTIL, it) } ?: remove(KEY_VALID_UNTIL)
            }
            .putBoolean(KEY_BALANCE_ALERTED, updated.balanceAlerted)
            .putBoolean(KEY_VALIDITY_ALERTED, updated.validityAlerted)
            // commit, not apply: the values are written to disk synchronously.
            .commit()
        // The flow is set only after the write, so observers never see a value the prefs file
        // lacks.
        _settings.value = updated
        return updated
    }

    /** Records an incoming reply from the relay and counts it towards the balance estimate. */
    fun recordReply(now: Long = System.currentTimeMillis()): GateSettings = update { settings ->
        // No estimate while tracking is off — then it must not start counting.
        val replies = if (settings.balanceCents != null) settings.repliesSinceBalance + 1 else 0
        // The counter stays at 0 while balanceCents is null, so switching tracking on starts from
        // zero.
        settings.copy(lastReplyAt = now, repliesSinceBalance = replies)
    }

    companion object {
        private const val KEY_OPEN_METHOD = "open_method"
        private const val KEY_HEALTH_HOURS = "health_hours"
        private const val KEY_PROBE_AT = "probe_at"
        private const val KEY_HEALTH_REF_AT = "health_ref_at"
        private const val KEY_REPLY_AT = "reply_at"
        private const val KEY_ALERTED_PROBE_AT = "alerted_probe_at"
        private const val KEY_BALANCE = "balance"
        private const val KEY_BALANCE_AT = "balance_at"
        private const val KEY_REPLY_COST = "reply_cost"
        private const val KEY_REPLIES = "replies"
        private const val KEY_WARN_BELOW = "warn_below"
        private const val KEY_VALID_UNTIL = "valid_until"
        private const val KEY_BALANCE_ALERTED = "balance_alerted"
        private const val KEY_VALIDITY_ALERTED = "validity_alerted"

        private val instances = mutableMapOf<String, GateSettingsStore>()

        /** One instance per gate. */
        fun get(context: Context, gate: String): GateSettingsStore =
            synchronized(instances) {
                // The application context is cached, so a stored instance never holds on to an
                // Activity.
                instances.getOrPut(gate) { GateSettingsStore(context.applicationContext, gate) }
            }

        /** Forgets the gate's cached store and returns it, if there was one. */
        fun forget(gate: String): GateSettingsStore? =
            synchronized(instances) { instances.remove(gate) }
    }
}
