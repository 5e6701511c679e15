/*
 * Holds each gate's CSV sync settings and last result in an encrypted preferences file, exposed as
 * a StateFlow. Every write commits and then re-reads the file into the flow, and a change listener
 * refreshes the flow on other edits too. enable, restoreDisabled and disable each store a fresh
 * random generation. report drops any result whose generation no longer matches, so a run started
 * under older settings cannot overwrite the status.
 */
package com.ixmezo.rtu5024.csv

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.gateStorageName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

class CsvSyncStore private constructor(
    private val context: Context,
    private val gate: String
) {
    companion object {
        /**
         * One cached store per gate id, guarded by synchronizing on the map itself.
         */
        private val instances = mutableMapOf<String, CsvSyncStore>()

        fun get(context: Context, gate: String): CsvSyncStore = synchronized(instances) {
            // Only the application context is kept, so a cached store does not hold on to a
            // caller's activity.
            instances.getOrPut(gate) { CsvSyncStore(context.applicationContext, gate) }
        }

        /**
         * Returns the removed store, or null if none was cached; the next get for that gate builds
         * a new one.
         */
        fun forget(gate: String): CsvSyncStore? = synchronized(instances) {
            instances.remove(gate)
        }
    }

    private val key = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * gateStorageName gives each gate its own file; keys use deterministic AES256_SIV so lookups
     * by name still work, and values use AES256_GCM.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        gateStorageName("csv_sync", gate),
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Must stay declared after prefs, because read() runs during construction and needs prefs set.
     */
    private val state = MutableStateFlow(read())
    val config: StateFlow<CsvSyncConfig> = state

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        state.value = read()
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * An empty file reads as disabled with status OFF, zone UTC, empty strings and zero counters.
     */
    private fun read(): CsvSyncConfig = CsvSyncConfig(
        url = prefs.getString("url", "").orEmpty(),
        enabled = prefs.getBoolean("enabled", false),
        first = prefs.getInt("first", 0),
        last = prefs.getInt("last", 0),
        zoneId = prefs.getString("zone", "UTC").orEmpty(),
        relay = prefs.getString("relay", "").orEmpty(),
        generation = prefs.getString("generation", "").orEmpty(),
        lastCheckedMillis = prefs.getLong("checked", 0),
        status = prefs.getString("status", "OFF").orEmpty(),
        granted = prefs.getInt("granted", 0),
        updated = prefs.getInt("updated", 0),
        conflicts = prefs.getInt("conflicts", 0)
    )

    /**
     * maxUsers comes from the gate's relay credentials; with maxUsers 200, first 5 and last 10
     * pass, while first 0 or last 201 makes require throw before anything is written.
     */
    fun enable(url: String, first: Int, last: Int, zone: String, relay: String) {
        val maxUsers = RelayCredentialsStore.get(context, gate).credentials.value.model.maxUsers
        require(first in 1..maxUsers && first <= last && last <= maxUsers)
        CsvDownloader.validateUrl(url)
        prefs.edit()
            .putString("url", url)
            .putInt("first", first)
            .putInt("last", last)
            .putString("zone", zone)
            .putString("relay", relay)
            .putString("generation", UUID.randomUUID().toString())
            .putString("status", "READY")
            .putBoolean("enabled", true)
            .commit()
        // Setting the flow directly makes the new value visible to the caller at once, without
        // waiting for the listener.
        state.value = read()
    }

    /**
     * Writes the same fields as enable but leaves sync off with status OFF, and does no range or
     * URL check.
     */
    fun restoreDisabled(
        url: String,
        first: Int,
        last: Int,
        zone: String,
        relay: String
    ) {
        prefs.edit()
            .putString("url", url)
            .putInt("first", first)
            .putInt("last", last)
            .putString("zone", zone)
            .putString("relay", relay)
            .putString("generation", UUID.randomUUID().toString())
            .putString("status", "OFF")
            .putBoolean("enabled", false)
            .commit()
        state.value = read()
    }

    /**
     * URL, range, zone and relay are kept; only the generation and status change, so results from
     * a run already under way are ignored.
     */
    fun disable() {
        prefs.edit()
            .putBoolean("enabled", false)
            .putString("generation", UUID.randomUUID().toString())
            .putString("status", "OFF")
            .commit()
        state.value = read()
    }

    // Results from an outdated generation or a disabled sync are ignored.
    fun report(generation: String, status: String, granted: Int = 0, updated: Int = 0, conflicts: Int = 0) {
        // Example: a run starts under generation A, then the user re-enables and the generation
        // becomes B; report(A, ...) returns here without writing.
        if (state.value.generation != generation || !state.value.enabled) return
        // Status, counters and check time are written in one commit, so readers never see a mix of
        // old and new results.
        prefs.edit()
            .putString("status", status)
            .putLong("checked", System.currentTimeMillis())
            .putInt("granted", granted)
            .putInt("updated", updated)
            .putInt("conflicts", conflicts)
            .commit()
        state.value = read()
    }
}
