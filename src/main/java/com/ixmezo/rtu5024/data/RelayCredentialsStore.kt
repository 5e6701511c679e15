package com.ixmezo.rtu5024.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.time.ZoneId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Saves the [RelayCredentials] in SharedPreferences encrypted with AES256-SIV
 * (keys) and AES256-GCM (values), the key itself managed by the Android
 * Keystore (MasterKey). Values are held as a [StateFlow] so that observers
 * respond to changes without a restart.
 *
 * One instance per gate: the credentials are per-relay,
 * so gate B never reads gate A's password.
 */
class RelayCredentialsStore private constructor(context: Context, gate: String) {

    /**
     * Must be built before prefs, which needs it to create the encrypted file.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    // The default gate keeps the base file name, all other gates get their own one.
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        gateStorageName("relay_credentials", gate),
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * load() runs during construction, so masterKey and prefs must be declared above this line.
     */
    private val _credentials = MutableStateFlow(load())

    /** The currently saved credentials. New values are delivered when [save] or [updatePassword] changes something. */
    val credentials: StateFlow<RelayCredentials> = _credentials.asStateFlow()

    private fun load(): RelayCredentials {
        return RelayCredentials(
            phoneNumber = prefs.getString(KEY_PHONE, "") ?: "",
            password = prefs.getString(KEY_PWD, "") ?: "",
            zoneId = loadZoneId(),
            model = runCatching {
                // A missing key defaults to "RTU5024"; a stored name with no matching constant
                // throws and falls back to RTU5024.
                DeviceModel.valueOf(prefs.getString(KEY_MODEL, "RTU5024")!!)
            }.getOrDefault(DeviceModel.RTU5024),
        )
    }

    // An unusable time zone entry must not make the app unusable —
    // re-initialize with the local one instead.
    private fun loadZoneId(): String {
        val stored = prefs.getString(KEY_ZONE, null)
        if (stored != null) {
            // The return leaves loadZoneId directly. An unknown zone throws, gets caught, and
            // falls through to re-initialization.
            runCatching { return ZoneId.of(stored).id }
        }
        val local = ZoneId.systemDefault().id
        // Writing the local zone back means the next load finds a valid entry.
        prefs.edit().putString(KEY_ZONE, local).apply()
        return local
    }

    fun save(phoneNumber: String, password: String, zoneId: String = _credentials.value.zoneId, model: DeviceModel = _credentials.value.model) {
        // Validation comes before any write, so an invalid zone leaves both prefs and the flow
        // unchanged.
        val validZone = ZoneId.of(zoneId).id // throws on an unknown time zone
        prefs.edit()
            .putString(KEY_PHONE, phoneNumber.trim())
            .putString(KEY_PWD, password.trim())
            .putString(KEY_ZONE, validZone)
            .putString(KEY_MODEL, model.name)
            .apply()
        // The flow gets the same trimmed values that were written.
        _credentials.value = RelayCredentials(phoneNumber.trim(), password.trim(), validZone, model)
    }

    /** Changes only the password, keeping the other saved values. */
    fun updatePassword(newPassword: String) {
        val current = _credentials.value
        // Zone and model keep their current values through save's defaults.
        save(current.phoneNumber, newPassword)
    }

    /** Forgets all credentials. */
    fun clear() {
        // This also drops the zone, which load() re-initializes the next time a store is created.
        prefs.edit().clear().apply()
        _credentials.value = RelayCredentials()
    }

    companion object {
        private const val KEY_PHONE = "relay_phone"
        private const val KEY_PWD = "relay_pwd"
        private const val KEY_ZONE = "relay_zone_id"
        private const val KEY_MODEL = "device_model"

        private val instances = mutableMapOf<String, RelayCredentialsStore>()

        /** One instance per gate. */
        fun get(context: Context, gate: String): RelayCredentialsStore =
            synchronized(instances) {
                // The application context is cached, so a stored instance never holds on to an
                // Activity.
                instances.getOrPut(gate) { RelayCredentialsStore(context.applicationContext, gate) }
            }

        /** Forgets the gate's cached store and returns it, if there was one. */
        fun forget(gate: String): RelayCredentialsStore? =
            synchronized(instances) { instances.remove(gate) }
    }
}
