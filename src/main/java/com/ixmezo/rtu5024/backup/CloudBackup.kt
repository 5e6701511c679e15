package com.ixmezo.rtu5024.backup

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixmezo.rtu5024.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Cloud backup of all gates: the plain backup of [BackupManager.export], encrypted with
 * [BackupCodec] under the user's password, stored on the server under the customer id.
 * The server checks [CloudBackupProtocol.accessKey]; it never sees the password.
 *
 * HTTP API (one endpoint, the customer id as query parameter `id`, the access key in the
 * header `X-Access-Key`): PUT stores the backup (body), GET returns it, DELETE removes it.
 * 401/403 = wrong credentials, 404 = unknown customer, 429 = too many requests.
 *
 * Customer id, password and access key live in encrypted prefs; so does the state shown by the UI.
 */
object CloudBackup {

    /** System property that points the app at another server (e.g. a local stand-in). */
    const val URL_PROPERTY = "ixmezo.cloudBackupUrl"

    private const val JOB_ID = 502_501
    private const val PERIOD_MS = 24 * 60 * 60 * 1000L

    private const val KEY_ID = "customer_id"
    private const val KEY_PASSWORD = "password"
    private const val KEY_ACCESS = "access_key"
    private const val KEY_HASH = "content_hash"
    private const val KEY_SUCCESS_AT = "last_success_at"
    private const val KEY_ATTEMPT_AT = "last_attempt_at"
    private const val KEY_FAILED = "last_failed"

    /** Die Zugangsdaten passen nicht zum Kundenschlüssel. */
    class WrongCredentialsException : Exception()

    /** Zu diesem Kundenschlüssel liegt kein Backup vor. */
    class NotFoundException : Exception()

    /** Der Server lehnt weitere Anfragen vorerst ab. */
    class RateLimitedException : Exception()

    private val _state = MutableStateFlow(CloudBackupState())
    private var prefs: SharedPreferences? = null
    private var prefsOwner: Context? = null

    /** Loads the stored state (once per application) and returns it as a flow for the UI. */
    fun init(context: Context): StateFlow<CloudBackupState> {
        prefs(context)
        return _state.asStateFlow()
    }

    @Synchronized
    private fun prefs(context: Context): SharedPreferences {
        val app = context.applicationContext
        prefs?.takeIf { prefsOwner === app }?.let { return it }
        val key = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        val created = EncryptedSharedPreferences.create(
            app,
            "cloud_backup",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        prefs = created
        prefsOwner = app
        _state.value = read(created)
        return created
    }

    private fun read(p: SharedPreferences) = CloudBackupState(
        customerId = p.getString(KEY_ID, null),
        lastSuccessAt = p.getLong(KEY_SUCCESS_AT, 0L),
        lastAttemptAt = p.getLong(KEY_ATTEMPT_AT, 0L),
        lastFailed = p.getBoolean(KEY_FAILED, false),
    )

    /** Writes [edit] synchronously and publishes the new state. */
    private fun save(context: Context, edit: SharedPreferences.Editor.() -> Unit) {
        val p = prefs(context)
        p.edit().apply(edit).commit()
        _state.value = read(p)
    }

    /**
     * Switches the cloud backup on: a new customer id, the first upload, then the schedule.
     * Nothing is stored when the first upload fails.
     */
    suspend fun enable(context: Context, password: String) {
        require(password.length >= BackupCodec.MIN_PASSWORD_LENGTH)
        val id = CloudBackupProtocol.newCustomerId()
        val accessKey = withContext(Dispatchers.Default) {
            CloudBackupProtocol.accessKey(id, password.toCharArray())
        }
        val plain = BackupManager.export(context)
        upload(id, accessKey, plain, password)
        val now = System.currentTimeMillis()
        save(context) {
            putString(KEY_ID, id)
            putString(KEY_PASSWORD, password)
            putString(KEY_ACCESS, accessKey)
            putString(KEY_HASH, CloudBackupProtocol.contentHash(plain))
            putLong(KEY_SUCCESS_AT, now)
            putLong(KEY_ATTEMPT_AT, now)
            putBoolean(KEY_FAILED, false)
        }
        ensureScheduled(context)
    }

    /**
     * Uploads the current backup. Without [overwrite] (the scheduled run) nothing is sent while
     * [CloudBackupProtocol.contentHash] shows no change since the last upload. Does nothing while
     * the cloud backup is off.
     */
    suspend fun backupNow(context: Context, overwrite: Boolean = true) {
        val p = prefs(context)
        val id = p.getString(KEY_ID, null) ?: return
        val password = p.getString(KEY_PASSWORD, null) ?: return
        val accessKey = p.getString(KEY_ACCESS, null) ?: return
        val plain = BackupManager.export(context)
        val hash = CloudBackupProtocol.contentHash(plain)
        if (!overwrite && hash == p.getString(KEY_HASH, null)) return

        save(context) { putLong(KEY_ATTEMPT_AT, System.currentTimeMillis()) }
        try {
            upload(id, accessKey, plain, password)
        } catch (e: Exception) {
            save(context) { putBoolean(KEY_FAILED, true) }
            throw e
        }
        save(context) {
            putString(KEY_HASH, hash)
            putLong(KEY_SUCCESS_AT, System.currentTimeMillis())
            putBoolean(KEY_FAILED, false)
        }
    }

    /**
     * Switches the cloud backup off; with [deleteOnServer] the server copy is deleted first
     * (one that is already gone counts as deleted).
     */
    suspend fun disable(context: Context, deleteOnServer: Boolean) {
        val p = prefs(context)
        val id = p.getString(KEY_ID, null)
        val accessKey = p.getString(KEY_ACCESS, null)
        if (deleteOnServer && id != null && accessKey != null) {
            try {
                request("DELETE", id, accessKey)
            } catch (_: NotFoundException) {
            }
        }
        save(context) { clear() }
        ensureScheduled(context)
    }

    /**
     * Downloads the backup of [customerId], decrypts it with [password] and imports it
     * ([BackupManager.import]). Throws [WrongCredentialsException], [NotFoundException],
     * [RateLimitedException] or [BackupCodec.WrongPasswordException]. Without an own cloud
     * backup (fresh install) the restored customer id is taken over, so backups continue there.
     */
    suspend fun restore(context: Context, customerId: String, password: String): BackupManager.ImportResult {
        val accessKey = withContext(Dispatchers.Default) {
            CloudBackupProtocol.accessKey(customerId, password.toCharArray())
        }
        val encrypted = request("GET", customerId, accessKey)
        val plain = withContext(Dispatchers.Default) {
            BackupCodec.decrypt(encrypted, password.toCharArray())
        }
        val result = BackupManager.import(context, plain)
        if (prefs(context).getString(KEY_ID, null) == null) {
            save(context) {
                putString(KEY_ID, customerId)
                putString(KEY_PASSWORD, password)
                putString(KEY_ACCESS, accessKey)
            }
            ensureScheduled(context)
        }
        return result
    }

    /** Schedules the daily backup job while the cloud backup is on, and cancels it otherwise. */
    fun ensureScheduled(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        if (prefs(context).getString(KEY_ID, null) == null) {
            scheduler.cancel(JOB_ID)
            return
        }
        // A pending job keeps its interval; scheduling the same id again would restart it.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, CloudBackupJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MS)
            .setPersisted(true)
            .build()
        check(scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS)
    }

    private suspend fun upload(id: String, accessKey: String, plain: ByteArray, password: String) {
        val encrypted = withContext(Dispatchers.Default) {
            BackupCodec.encrypt(plain, password.toCharArray())
        }
        request("PUT", id, accessKey, encrypted)
    }

    /**
     * One request to the server. Its address is read at each call:
     * `System.getProperty("ixmezo.cloudBackupUrl", BuildConfig.CLOUD_BACKUP_URL)`.
     */
    private suspend fun request(method: String, id: String, accessKey: String, body: ByteArray? = null): ByteArray =
        withContext(Dispatchers.IO) {
            val base = System.getProperty(URL_PROPERTY, BuildConfig.CLOUD_BACKUP_URL)
            val separator = if ('?' in base) '&' else '?'
            val url = URL(base + separator + "id=" + URLEncoder.encode(id, "UTF-8"))
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("X-Access-Key", accessKey)
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/octet-stream")
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }
                }
                when (val code = connection.responseCode) {
                    in 200..299 -> connection.inputStream.use { it.readBytes() }
                    401, 403 -> throw WrongCredentialsException()
                    404 -> throw NotFoundException()
                    429 -> throw RateLimitedException()
                    else -> throw IOException("cloud backup server answered HTTP $code")
                }
            } finally {
                connection.disconnect()
            }
        }
}
