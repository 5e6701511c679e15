package com.ixmezo.rtu5024

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.backup.BackupCodec
import com.ixmezo.rtu5024.backup.BackupManager
import com.ixmezo.rtu5024.backup.CloudBackup
import com.ixmezo.rtu5024.backup.CloudBackupState
import com.ixmezo.rtu5024.health.HealthCheck
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    /** Importiert ein Backup aus der Datei unter [uri]. */
    fun importBackup(uri: Uri, password: String) {
        viewModelScope.launch {
            val app = getApplication<Application>()
            val msg = try {
                val encrypted = withContext(Dispatchers.IO) {
                    // If openInputStream returns null, the resulting exception is caught below and
                    // shown as an invalid file.
                    app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }
                val json = BackupCodec.decrypt(encrypted, password.toCharArray())
                val result = BackupManager.import(app, json)
                // Reached only after decrypt and import both succeed.
                HealthCheck.ensureScheduled(app)
                app.getString(R.string.backup_import_done, result.imported, result.skipped)
            } catch (e: CancellationException) {
                throw e
            } catch (e: BackupCodec.WrongPasswordException) {
                app.getString(R.string.backup_wrong_password)
            } catch (e: Exception) {
                app.getString(R.string.backup_invalid_file)
            }
            _backupMessage.value = msg
        }
    }

    fun clearBackupMessage() { _backupMessage.value = null }

    // ── Cloud-Backup ───────────────────────────────────────────────────────────

    val cloudBackup: StateFlow<CloudBackupState> = CloudBackup.state

    private val _cloudBusy = MutableStateFlow(false)
    val cloudBusy: StateFlow<Boolean> = _cloudBusy

    /**
     * Holds a string resource id. Null means there is no message to show.
     */
    private val _cloudMessage = MutableStateFlow<Int?>(null)
    val cloudMessage: StateFlow<Int?> = _cloudMessage

    /**
     * Führt eine Cloud-Aktion aus, solange keine andere läuft.
     * [block] liefert die Erfolgsmeldung; jede Fehlerklasse wird auf eine
     * verständliche Meldung abgebildet.
     */
    private fun cloud(block: suspend () -> Int) {
        // A call made while another cloud action is running returns without doing anything. It is
        // not queued.
        if (_cloudBusy.value) return
        viewModelScope.launch {
            _cloudBusy.value = true
            _cloudMessage.value = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: CloudBackup.WrongCredentialsException) {
                R.string.cloud_wrong_credentials
            } catch (e: BackupCodec.WrongPasswordException) {
                // A wrong backup password gets the same message as wrong cloud credentials.
                R.string.cloud_wrong_credentials
            } catch (e: CloudBackup.NotFoundException) {
                R.string.cloud_not_found
            } catch (e: CloudBackup.RateLimitedException) {
                R.string.cloud_rate_limited
            } catch (e: Exception) {
                R.string.cloud_failed
            } finally {
                // Runs on success, error and cancellation alike, so one failure never leaves later
                // cloud actions blocked.
                _cloudBusy.value = false
            }
        }
    }

    fun enableCloudBackup(password: String) = cloud {
        CloudBackup.enable(getApplication(), password)
        R.string.cloud_enabled
    }

    fun cloudBackupNow() = cloud {
        CloudBackup.backupNow(getApplication())
        R.string.cloud_backup_done
    }

}
