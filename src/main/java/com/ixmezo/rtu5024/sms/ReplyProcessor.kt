/*
 * Handles one text reply from a gate device. It loads that gate's credentials, database and
 * pending request, marks the reply in the gate settings, and always logs the incoming SMS,
 * labelled with the pending kind or "UNBEKANNT". Without a pending request it stops there.
 * Otherwise the pending kind picks a parser, and the parsed value is written locally with source
 * DEVICE and one shared timestamp. Relay-state kinds read the stored row, or a default one, and
 * upsert a copy, so fields that this reply does not carry keep their values.
 */
package com.ixmezo.rtu5024.sms

import android.content.Context
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.DeviceSnapshotEntry
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.data.ValueSource

/**
 * Verarbeitet Geraeteantworten: jede Antwort wird protokolliert und, falls eine
 * Anfrage aussteht, passend zu deren Art ausgewertet. Ohne ausstehende Anfrage
 * bleibt es bei der reinen Protokoll-Zeile.
 */
object ReplyProcessor {

    suspend fun process(context: Context, gate: String, body: String) {
        val creds = RelayCredentialsStore.get(context, gate)
        val db = AppDatabase.getInstance(context, gate)
        // The pending request is fetched before the log insert because its kind becomes the log
        // row's label.
        val pending = PendingReplyTracker.consume(gate)
        GateSettingsStore.get(context, gate).recordReply()

        db.smsLogDao().insert(
            SmsLogEntry(0L, SmsDirection.EMPFANGEN, body, pending?.kind?.name ?: "UNBEKANNT", System.currentTimeMillis())
        )

        // An unexpected reply still keeps its log row, but it changes no stored state.
        if (pending == null) return
        // All rows written for this reply share this one timestamp, so every slot from a list
        // reply gets the same updatedAt.
        val now = System.currentTimeMillis()

        when (pending.kind) {
            CommandKind.PASSWORD_CHANGE -> {
                // Neues Passwort aus der Quittung lesen oder -- nur beim RTU5015 -- bei
                // "Password modified OK." das mitgesendete Passwort uebernehmen. Nur dann
                // spiegeln wir ein neues Passwort ins lokale Konto; andere Antworten lassen es.
                val parsed = ReplyParser.parseNewPassword(body)
                // A password the parser finds always wins. Example: the parser finds nothing, the
                // model is RTU5015 and the body is " password modified ok. ". After trim, the
                // case-insensitive match succeeds, so the password sent with the request is
                // stored. On other models such a reply leaves the stored password unchanged.
                val newPwd = parsed
                    ?: pending.newValue.takeIf {
                        creds.credentials.value.model == DeviceModel.RTU5015 &&
                            body.trim().equals("Password modified OK.", ignoreCase = true)
                    }
                newPwd?.let { creds.updatePassword(it) }
            }

            CommandKind.QUERY_NUMBER -> {
                // A number query without a requested slot writes nothing.
                val position = pending.position ?: return
                // Sammel-Liste oder Einzel-Quittung (Nummer bzw. "Empty" fuer den angefragten Platz).
                var rows = ReplyParser.parseUserRows(body, creds.credentials.value.model.maxUsers)
                if (rows.isEmpty()) {
                    // Example: position 3 and body "Empty" give {3: null}, which deletes slot 3
                    // below unless compareOnly is set. A body that yields no number gives an empty
                    // map, so the loop does nothing.
                    rows = if (body.trim().equals("Empty", ignoreCase = true)) {
                        mapOf(position to null)
                    } else {
                        ReplyParser.parsePhoneNumber(body)?.let { mapOf(position to it) } ?: emptyMap()
                    }
                }
                for ((slot, number) in rows) {
                    // In compare mode, every slot, including empty ones, goes only into the
                    // snapshot table, and the authorized list stays untouched.
                    if (pending.compareOnly) {
                        db.deviceSnapshotDao().upsert(DeviceSnapshotEntry(slot, number, now))
                    } else if (number == null) {
                        db.authorizedNumberDao().deleteByPosition(slot)
                    } else {
                        // The existing local name is kept so that a device refresh does not wipe
                        // it. A new slot gets an empty name.
                        val existing = db.authorizedNumberDao().getByPosition(slot)
                        db.authorizedNumberDao().upsert(
                            AuthorizedNumber(
                                position = slot,
                                name = existing?.name ?: "",
                                phoneNumber = number,
                                source = ValueSource.DEVICE,
                                updatedAt = now
                            )
                        )
                    }
                }
            }

            CommandKind.QUERY_CALLER_MODE -> {
                val mode = ReplyParser.parseCallerMode(body) ?: return
                val dao = db.relayStateDao()
                // If no state row exists yet, a default row is created so the first device value
                // can be stored.
                val current = dao.getState() ?: RelayStateEntity()
                dao.upsert(
                    current.copy(
                        callerMode = mode,
                        callerModeSource = ValueSource.DEVICE,
                        callerModeUpdatedAt = now
                    )
                )
            }

            CommandKind.QUERY_RELAY_TIME -> {
                val seconds = ReplyParser.parseRelayTimeSeconds(body) ?: return
                val dao = db.relayStateDao()
                val current = dao.getState() ?: RelayStateEntity()
                dao.upsert(
                    current.copy(
                        relayTimeSeconds = seconds,
                        relayTimeSource = ValueSource.DEVICE,
                        relayTimeUpdatedAt = now
                    )
                )
            }

            CommandKind.QUERY_NOTIFICATION -> {
                val enabled = ReplyParser.parseNotificationEnabled(body) ?: return
                val dao = db.relayStateDao()
                val current = dao.getState() ?: RelayStateEntity()
                dao.upsert(
                    current.copy(
                        notificationEnabled = enabled,
                        notificationSource = ValueSource.DEVICE,
                        notificationUpdatedAt = now
                    )
                )
            }

            CommandKind.QUERY_SIGNAL -> {
                val dao = db.relayStateDao()
                val current = dao.getState() ?: RelayStateEntity()
                // The signal reply is stored as raw text without parsing, so any body overwrites
                // the last one.
                dao.upsert(current.copy(lastSignalRaw = body, lastSignalUpdatedAt = now))
            }

            // Nur protokollieren; kein Geraetezustand.
            CommandKind.DETECT_LEGACY, CommandKind.DETECT_MODERN, CommandKind.OTHER -> return
        }
    }
}
