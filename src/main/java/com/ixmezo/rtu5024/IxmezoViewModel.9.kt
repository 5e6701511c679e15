package com.ixmezo.rtu5024

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.FamilyDetection
import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import com.ixmezo.rtu5024.sms.SmsMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class IxmezoViewModel(application: Application) : AndroidViewModel(application) {

    // -- Speicherplatz-Erkennung ------------------------------------------

    /**
     * Übernimmt die Geräte-Antwort für den Speicherplatz als Wert mit der
     * Quelle DEVICE. Ist für den Platz ein befristeter Zugang mit einer
     * anderen Nummer geplant, bleibt alles unverändert und es wird nur ein
     * Hinweis gemeldet.
     */
    fun adoptDeviceValue(position: Int) {
        viewModelScope.launch {
            // Check and write run under the same lock as access expiry, so an expiry step cannot
            // change this position between the check and the upsert.
            AccessExpiry.mutex.withLock {
                val answer = db.deviceSnapshotDao().observeAll().first()
                    .firstOrNull { it.position == position } ?: return@withLock
                val scheduled = db.temporaryAccessDao().get(position)
                // A planned temporary access blocks adoption if the device reports an empty slot
                // or a different number; numbers are compared after normalizing, so formatting
                // alone never blocks.
                if (scheduled != null && (answer.phoneNumber == null ||
                        normalizePhoneNumber(scheduled.phoneNumber) !=
                        normalizePhoneNumber(answer.phoneNumber))
                ) {
                    _syncMessage.value = R.string.expiry_change_phone_first
                    return@withLock
                }
                // A null number means the device slot is empty, so the local entry is removed.
                if (answer.phoneNumber == null) {
                    db.authorizedNumberDao().deleteByPosition(position)
                } else {
                    db.authorizedNumberDao().upsert(
                        AuthorizedNumber(
                            position = position,
                            name = db.authorizedNumberDao().getByPosition(position)?.name.orEmpty(),
                            phoneNumber = answer.phoneNumber,
                            source = ValueSource.DEVICE,
                            verifiedAtMillis = System.currentTimeMillis(),
                        )
                    )
                }
                db.deviceSnapshotDao().upsert(answer.copy(checkedAtMillis = System.currentTimeMillis()))
            }
        }
    }

    fun forgetDeviceAnswer(position: Int) {
        viewModelScope.launch { db.deviceSnapshotDao().delete(position) }
    }

    private val _detection = MutableStateFlow<Detection?>(null)
    val detection: StateFlow<Detection?> = _detection.asStateFlow()

    /**
     * Erkennt die Geräte-Familie: sendet nacheinander die Legacy- und die
     * Modern-Abfrage und ordnet das Gerät danach ein, welche beantwortet wurde.
     */
    fun detectFamily() {
        if (SmsMode.manual) {
            _syncMessage.value = R.string.manual_not_available
            return
        }
        // Probes are not started while another sync or detection runs, so their answers cannot
        // mix.
        if (syncJob?.isActive == true) return
        if (_detection.value?.running == true) return
        syncJob = viewModelScope.launch {
            _detection.value = Detection(running = true)
            try {
                // Legacy is probed first, then modern; a null result counts as no answer when
                // classifying.
                val legacy = probe(FamilyDetection.legacyProbe(pwd()), CommandKind.DETECT_LEGACY)
                val modern = probe(FamilyDetection.modernProbe(pwd()), CommandKind.DETECT_MODERN)
                _detection.value = Detection(
                    running = false,
                    family = FamilyDetection.classify(legacy != null, modern != null),
                    legacyAnswer = legacy,
                    modernAnswer = modern,
                )
            } catch (e: CancellationException) {
                _detection.value = null
                throw e
            } catch (e: Exception) {
                _detection.value = null
                _syncMessage.value = R.string.sms_not_sent_permission
            }
        }
    }

    fun clearDetection() {
        _detection.value = null
    }
}
