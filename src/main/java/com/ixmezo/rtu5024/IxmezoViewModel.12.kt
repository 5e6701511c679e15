package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ixmezo.rtu5024.backup.CloudBackup
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.sms.FamilyDetection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file shows part of the IxmezoViewModel class: the cloud backup actions,
// the cloud message reset, a position formatter, and the state holder classes.
// Members used here but declared in other parts:
//   private fun cloud(block: suspend () -> Int)
class IxmezoViewModel(app: Application) : AndroidViewModel(app) {

    val detection: StateFlow<Detection>

    /** Resource id of the message shown after a cloud backup action, or null. */
    private val _cloudMessage = MutableStateFlow<Int?>(null)

    /**
     * Family and replies default to null, so a detection can start with only the running flag.
     */
    data class Detection(
        val running: Boolean,
        val family: FamilyDetection.Family? = null,
        val legacyReply: String? = null,
        val modernReply: String? = null,
    )

    data class SyncProgress(val done: Int, val total: Int)

    fun disableCloudBackup(deleteOnServer: Boolean) = cloud {
        CloudBackup.disable(getApplication(), deleteOnServer)
        R.string.cloud_disabled
    }

    fun restoreCloudBackup(customerId: String, password: String, onRestored: () -> Unit = {}) = cloud {
        val ctx = getApplication<Application>()
        val result = CloudBackup.restore(ctx, customerId, password)
        // Beim Zurückspielen den Gesundheitscheck mit einplanen.
        HealthCheck.ensureScheduled(ctx)
        // The callback runs only when at least one entry was imported, so an empty restore never
        // triggers it; it runs before the message id is returned.
        if (result.imported > 0) onRestored()
        // Zero imported entries still ends without error but selects the separate nothing-restored
        // message.
        if (result.imported > 0) R.string.cloud_restored else R.string.cloud_restored_nothing
    }

    /**
     * Null means no cloud message is pending.
     */
    fun clearCloudMessage() { _cloudMessage.value = null }

    /** 8 → "008": Position dreistellig mit führenden Nullen. */
    private fun toPositionString(position: Int): String = position.toString().padStart(3, '0')

}
