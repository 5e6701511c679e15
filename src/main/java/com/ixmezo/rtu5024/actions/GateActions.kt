package com.ixmezo.rtu5024.actions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.ContextCompat

import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.GateSettings
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.sms.DeviceCommands
import com.ixmezo.rtu5024.sms.SmsGateway

/**
 * Die Arten, ein Tor zu öffnen — immer gegen ein bestimmtes Tor.
 * Jedes Tor merkt sich die Methode selbst ([GateSettings.openMethod]).
 */
object GateActions {

    /** Protokolleintrag für den direkten Anruf. */
    const val LOG_LABEL_CALL = "ANRUF_OEFFNEN"

    /** Ergebnis eines Öffnen-Versuchs — die UI erklärt der Person je Fall, was fehlt. */
    enum class Result {
        /** Der Vorgang wurde gestartet (Anruf gestartet bzw. SMS abgeschickt). */
        STARTED,

        /** Für dieses Tor sind die Zugangsdaten noch nicht eingerichtet. */
        NOT_CONFIGURED,

        /** Anruf-Berechtigung fehlt. */
        NEEDS_CALL_PERMISSION,

        /** SMS können nicht gesendet werden (z. B. fehlende Berechtigung). */
        NEEDS_SMS_PERMISSION,

        /** Das Gerätemodell des Tors unterstützt keine Relais-Steuerung per SMS. */
        UNSUPPORTED,
    }

    /** Ob die Anruf-Berechtigung erteilt ist. */
    fun hasCallPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /** Öffnet [gate] mit der übergebenen [method]; fehlt sie, mit der gemerkten des Tors. */
    suspend fun open(
        context: Context,
        gate: String,
        method: OpenMethod = GateSettingsStore.get(context, gate).settings.value.openMethod,
    ): Result = when (method) {
        // An explicitly passed method overrides the gate's stored one. The stored method is read
        // only when the caller omits the argument.
        OpenMethod.CALL -> call(context, gate)
        OpenMethod.SMS -> sms(context, gate)
    }

    /** Öffnet [gate] per Telefonanruf an sein Relais und schreibt den Anruf ins Protokoll. */
    suspend fun call(context: Context, gate: String): Result {
        val credentials = RelayCredentialsStore.get(context, gate).credentials.value
        // Checks run in this order, so a gate without credentials reports NOT_CONFIGURED even when
        // the call permission is also missing.
        if (!credentials.isConfigured()) return Result.NOT_CONFIGURED
        if (!hasCallPermission(context)) return Result.NEEDS_CALL_PERMISSION

        // FLAG_ACTIVITY_NEW_TASK is required because the context need not be an activity.
        // ACTION_CALL places the call directly rather than opening the dialer.
        context.startActivity(
            Intent(Intent.ACTION_CALL, Uri.fromParts("tel", credentials.phoneNumber, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // The log entry is written only after startActivity returns, so nothing is logged if it
        // throws. The "☎ " prefix sets call entries apart from SMS addresses in the same log.
        AppDatabase.getInstance(context, gate).smsLogDao().insert(
            SmsLogEntry(
                direction = SmsDirection.GESENDET,
                text = "☎ " + credentials.phoneNumber,
                label = LOG_LABEL_CALL,
                timestamp = System.currentTimeMillis(),
            ),
        )
        return Result.STARTED
    }

    /** Öffnet [gate] per SMS-Befehl an sein Relais. */
    suspend fun sms(context: Context, gate: String): Result {
        val credentials = RelayCredentialsStore.get(context, gate).credentials.value
        if (!credentials.isConfigured()) return Result.NOT_CONFIGURED

        // Ohne Relais-Steuerung des Modells gibt es keinen SMS-Befehl zum Öffnen.
        if (!credentials.model.supportsRelayControl) return Result.UNSUPPORTED

        // Unsupported models are reported before this check, so granting the SMS permission never
        // changes their result.
        if (!SmsGateway.canSend(context)) return Result.NEEDS_SMS_PERMISSION

        // A failed send is reported the same way as a missing permission.
        return if (SmsGateway.sendCommand(
                context,
                gate,
                credentials.phoneNumber,
                DeviceCommands(credentials.model).relayOn(credentials.password),
                label = "RELAIS_AN",
            )
        ) Result.STARTED else Result.NEEDS_SMS_PERMISSION
    }
}
