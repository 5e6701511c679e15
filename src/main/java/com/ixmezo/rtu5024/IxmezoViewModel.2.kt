package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

// Grants temporary access to an authorized number: the checks, the stored access entry,
// and the SMS that tells the relay about it.
class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    val gate: String

    private val db = AppDatabase.getDatabase(application)

    private val _syncMessage = MutableStateFlow<Int?>(null)

    fun grantTemporary(position: Int, expectedPhone: String, expiresAt: Long, zoneId: String) {
        viewModelScope.launch {
            try {
                // Holding the lock shared with AccessExpiry keeps the checks and writes from
                // interleaving with other grants or expiry handling.
                AccessExpiry.mutex.withLock {
                    val existing = db.temporaryAccessDao().get(position)
                    // A grant still being sent for this position must not be replaced.
                    require(existing?.status != "SENDING")
                    // An unknown zone id throws here and ends in the failure message.
                    require(ZoneId.of(zoneId).id == credentials.value.zoneId)
                    require(expiresAt > System.currentTimeMillis())
                    require(AccessExpiry.canSchedule(getApplication<Application>()))
                    require(SmsGateway.canSend(getApplication<Application>()))
                    require(credentials.value.isConfigured)
                    val relayState = db.relayStateDao().getState()
                    require(relayState?.callerMode == CallerMode.NUR_AUTORISIERTE)
                    val authorized = requireNotNull(db.authorizedNumberDao().getByPosition(position))
                    // Both sides are normalized so formatting differences don't fail the check,
                    // but another number at this position does.
                    require(normalizePhoneNumber(authorized.phoneNumber) ==
                        normalizePhoneNumber(expectedPhone))
                    val access = TemporaryAccess(
                        position = position,
                        phoneNumber = authorized.phoneNumber,
                        deviceSender = relayNumber(),
                        expiresAt = expiresAt,
                        requestId = UUID.randomUUID().toString(),
                        zoneId = zoneId
                    )
                    // Cancelling first stops an alarm from a previous grant at this position
                    // firing against the new entry.
                    AccessExpiry.cancel(getApplication<Application>(), gate, position)
                    db.temporaryAccessDao().upsert(access)
                    // Drop the stored entry again when the expiry cannot be scheduled.
                    try {
                        AccessExpiry.schedule(getApplication<Application>(), gate, access)
                    } catch (e: Exception) {
                        db.temporaryAccessDao().delete(position)
                        throw e
                    }
                    val sent = SmsGateway.sendCommand(
                        getApplication<Application>(), gate, relayNumber(),
                        commands.authorizeNumber(pwd(), authorized.phoneNumber, toPositionString(position)),
                        "TEMP_ACCESS_GRANTED"
                    )
                    if (sent) _syncMessage.value = R.string.expiry_saved
                    else {
                        // The SMS was not sent, so the alarm scheduled above is cancelled for a
                        // grant the relay never received.
                        AccessExpiry.cancel(getApplication<Application>(), gate, position)
                        throw IllegalStateException("SMS permission missing")
                    }
                }
            } catch (e: Exception) {
                // Every failed require and every thrown exception ends here and only sets this
                // message.
                _syncMessage.value = R.string.expiry_save_failed
            }
        }
    }
}
