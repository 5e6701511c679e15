package com.ixmezo.rtu5024.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry

/**
 * Sammelt alle Permission-Checks fuer SMS in einer Klasse.
 *
 * Welcher Weg tatsaechlich gesendet wird, entscheidet [SmsMode]:
 * - manuell: [ManualSms] uebergibt die Sendung an die Standard-SMS-App
 * - automatisch: direktes Senden ueber [SmsManager]
 *
 * - [hasSendPermission]: Besitzt die App die Berechtigung zum Senden?
 * - [sendCommand]: Sendet einen Kommando-SMS asynchron.
 */
object SmsGateway {

    /** Besitzt die App SEND_SMS? */
    fun hasSendPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Kann der aktuelle Modus ueberhaupt senden?
     *
     * Die GUI prueft den gleichen Zustand, den auch [sendCommand]
     * verwendet.
     */
    fun canSend(context: Context): Boolean =
        SmsMode.manual || hasSendPermission(context)

    /** Besitzt die App RECEIVE_SMS? */
    fun hasReceivePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Sendet einen Kommando-SMS asynchron.
     * Bei Rueckmeldeanfrage wird sie nach dem Senden im [PendingReplyTracker] registriert,
     * damit die Antwort-SMS korrekt zugeordnet werden kann.
     * Die ausgehende SMS wird zusaetzlich in der Datenbank protokolliert.
     *
     * @param background wird im manuellen Zweig an [ManualSms] durchgereicht
     */
    suspend fun sendCommand(
        context: Context,
        gate: String,
        phoneNumber: String,
        command: String,
        label: String,
        pendingReply: PendingReply? = null,
        background: Boolean = false
    ): Boolean {
        // Manual mode returns before the permission check, so it works without SEND_SMS; canSend
        // applies the same rule.
        if (SmsMode.manual) {
            return ManualSms.prepare(
                context, gate, phoneNumber, command, label, pendingReply, background)
        }
        // Ohne Berechtigung kein Versenden
        if (!hasSendPermission(context)) return false
        val smsManager = getSmsManagerCompat(context)
        // divideMessage splits a command that does not fit in one SMS into several parts; a short
        // command gives a single part.
        val parts = smsManager.divideMessage(command)
        // No sent or delivery intents are passed, so this call reports neither failure nor
        // delivery.
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)

        // This runs only after the send call returned, so a throwing send leaves no pending reply
        // and no log entry.
        if (pendingReply != null) {
            PendingReplyTracker.set(gate, pendingReply)
        }
        // The log lives in the database for this gate.
        AppDatabase.getInstance(context, gate).smsLogDao().insert(
            SmsLogEntry(
                direction = SmsDirection.GESENDET,
                text = command,
                label = label,
                timestamp = System.currentTimeMillis()
            )
        )
        // True means the SMS was handed to the system, not that it arrived.
        return true
    }

    private fun getSmsManagerCompat(context: Context): SmsManager {
        // From API 31 SmsManager comes from the context; older versions use the deprecated
        // getDefault. The !! throws if the system returns null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()!!
        }
    }
}
