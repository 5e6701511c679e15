/*
 * Schedules and carries out the removal of temporary access entries on relay gates by sending the
 * relay a delete-number command. Alarms target ExpiryReceiver with the EXPIRE or SMS_SENT action.
 * Dispatch either hands the command over for manual sending or sends it directly, and onSent
 * records the SMS result. Entries move between the status strings SCHEDULED, SENDING, REMINDED,
 * SENT and FAILED through dao.transition, which is given the position, the token and the expected
 * old status. The code only goes on when transition returns 1, and the shared mutex serializes
 * restore, dispatch and onSent.
 */
package com.ixmezo.rtu5024.expiry

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.sms.DeviceCommands
import com.ixmezo.rtu5024.sms.ManualSms
import com.ixmezo.rtu5024.sms.SmsGateway
import com.ixmezo.rtu5024.sms.SmsMode
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AccessExpiry {
    const val EXPIRE = "com.ixmezo.rtu5024.EXPIRE_ACCESS"
    const val SMS_SENT = "com.ixmezo.rtu5024.EXPIRY_SMS_SENT"

    /**
     * Held by restore, dispatch and onSent, so a sent result and a firing alarm for the same entry
     * never interleave their reads and transitions.
     */
    val mutex = Mutex()

    /**
     * Below Android 12 exact alarms need no permission check; from 12 on, AlarmManager says
     * whether the app may set them.
     */
    fun canSchedule(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    private fun intent(
        context: Context,
        gate: String,
        access: TemporaryAccess,
        action: String,
    ): Intent = Intent(context, ExpiryReceiver::class.java)
        .setAction(action)
        .setData(
            Uri.parse(
                if (gate == DEFAULT_GATE) {
                    "ixmezo://expiry/${access.position}/" +
                        "${access.token}/$action"
                } else {
                    "ixmezo://expiry/$gate/" +
                        "${access.position}/${access.token}/$action"
                },
            ),
        )
        .putExtra("gate", gate)
        .putExtra("position", access.position)
        .putExtra("token", access.token)

    fun schedule(
        context: Context,
        gate: String,
        access: TemporaryAccess,
        triggerAt: Long = access.expiresAt,
    ) {
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for an equal Intent, so AlarmManager
        // replaces any alarm already set for this entry rather than adding a second one.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent(context, gate, access, EXPIRE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        // Clamps the trigger to at least one second ahead, so a past expiry fires almost at once;
        // e.g. triggerAt an hour ago gives now + 1000.
        val scheduledAt = maxOf(triggerAt, System.currentTimeMillis() + 1_000)
        try {
            if (canSchedule(context)) {
                alarms.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    scheduledAt,
                    pending,
                )
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledAt, pending)
            }
        } catch (_: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledAt, pending)
        }
    }

    /**
     * Cancels the alarm before deleting the row, because building the matching Intent needs the
     * stored token.
     */
    suspend fun cancel(context: Context, gate: String, position: Int) {
        val dao = AppDatabase.getInstance(context, gate).temporaryAccessDao()
        dao.get(position)?.let { cancelAlarm(context, gate, it) }
        dao.delete(position)
    }

    fun cancelAlarm(context: Context, gate: String, access: TemporaryAccess) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so there is nothing
        // to cancel.
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            intent(context, gate, access, EXPIRE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        ) ?: return
        context.getSystemService(AlarmManager::class.java)!!.cancel(pending)
        // Cancelling the PendingIntent itself too makes later NO_CREATE lookups return null.
        pending.cancel()
    }

    /**
     * Re-arms alarms for every entry of every registered gate. Rows in any other status get no
     * alarm.
     */
    suspend fun restore(context: Context) {
        mutex.withLock {
            GateRegistry.get(context).gates.value.forEach { gate ->
                val dao = AppDatabase.getInstance(context, gate.id).temporaryAccessDao()
                dao.getAll().forEach { access ->
                    if (access.status == "SCHEDULED") schedule(context, gate.id, access)
                    // A pending send is rechecked two minutes after its attempt; a null
                    // attemptedAt gives 120000, which schedule clamps to one second from now.
                    if (access.status == "SENDING") {
                        schedule(
                            context,
                            gate.id,
                            access,
                            (access.attemptedAt ?: 0L) + 120_000,
                        )
                    }
                }
            }
        }
    }

    suspend fun dispatch(context: Context, gate: String, position: Int, token: String) {
        mutex.withLock { dispatchUnlocked(context, gate, position, token) }
    }

    private suspend fun dispatchUnlocked(
        context: Context,
        gate: String,
        position: Int,
        token: String,
    ) {
        // A gate no longer in the registry is left alone.
        if (GateRegistry.get(context).get(gate) == null) return
        val db = AppDatabase.getInstance(context, gate)
        val dao = db.temporaryAccessDao()
        val access = dao.get(position) ?: return
        // Only a SENDING entry with the matching token skips the policy and goes to the timeout
        // check below.
        if (access.token != token || access.status != "SENDING") {
            val credentials = RelayCredentialsStore.get(
                context,
                gate,
            ).credentials.value
            // The last argument is true whenever the relay's caller mode is anything but ALLE.
            when (
                ExpiryPolicy.action(
                    access,
                    token,
                    System.currentTimeMillis(),
                    credentials.isConfigured(),
                    credentials.phoneNumber,
                    db.authorizedNumberDao().getByPosition(position)?.phoneNumber,
                    SmsGateway.canSend(context),
                    db.relayStateDao().getState()?.callerMode != CallerMode.ALLE,
                )
            ) {
                ExpiryPolicy.Action.SEND -> {}
                // Re-arms at expiresAt, clamped by schedule to at least one second ahead.
                ExpiryPolicy.Action.WAIT -> {
                    schedule(context, gate, access)
                    return
                }

                // Marks FAILED only from SCHEDULED.
                ExpiryPolicy.Action.FAIL -> {
                    dao.transition(
                        position,
                        token,
                        "SCHEDULED",
                        "FAILED",
                    )
                    return
                }

                ExpiryPolicy.Action.IGNORE -> return
            }
            if (SmsMode.manual) {
                // Claiming REMINDED first means only one caller hands the command over.
                if (dao.transition(
                        position,
                        token,
                        "SCHEDULED",
                        "REMINDED",
                    ) != 1
                ) {
                    return
                }
                val handedOver = ManualSms.prepare(
                    context,
                    gate,
                    access.relayNumber,
                    DeviceCommands(credentials.model).deleteNumber(
                        credentials.password,
                        position.toString().padStart(3, '0'),
                    ),
                    "TEMP_ACCESS_EXPIRED",
                    null,
                    true,
                )
                // The REMINDED entry becomes FAILED when the command could not be handed over.
                if (!handedOver) {
                    dao.transition(
                        position,
                        token,
                        "REMINDED",
                        "FAILED",
                    )
                }
                return
            }
            // Claims SENDING before the SMS goes out, so a second dispatch for the same entry
            // stops here.
            if (dao.transition(position, token, "SCHEDULED", "SENDING") != 1) return
            try {
                // Replaces the expiry alarm with a check two minutes out. If no sent result
                // arrives, that alarm lands in the timeout branch below.
                schedule(
                    context,
                    gate,
                    access,
                    System.currentTimeMillis() + 120_000,
                )
                // The SMS_SENT broadcast carries the send result that reaches onSent.
                val sentIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent(context, gate, access, SMS_SENT),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(SmsManager::class.java)!!
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }
                manager.sendTextMessage(
                    access.relayNumber,
                    null,
                    DeviceCommands(credentials.model).deleteNumber(
                        credentials.password,
                        position.toString().padStart(3, '0'),
                    ),
                    sentIntent,
                    null,
                )
            } catch (_: Exception) {
                dao.transition(position, token, "SENDING", "FAILED")
            }
        } else {
            // A send is still pending: give up once its two-minute window is over, else check again then.
            val deadline = (access.attemptedAt ?: 0L) + 120_000
            if (deadline <= System.currentTimeMillis()) {
                dao.transition(position, token, "SENDING", "FAILED")
            } else {
                schedule(context, gate, access, deadline)
            }
        }
    }

    /**
     * Records the outcome of a direct send: RESULT_OK gives SENT, any other result FAILED, and
     * only an entry still in SENDING with this token changes.
     */
    suspend fun onSent(
        context: Context,
        gate: String,
        position: Int,
        token: String,
        result: Int,
    ) {
        mutex.withLock {
            if (GateRegistry.get(context).get(gate) == null) return
            val db = AppDatabase.getInstance(context, gate)
            val dao = db.temporaryAccessDao()
            dao.get(position) ?: return
            val status = if (result == Activity.RESULT_OK) "SENT" else "FAILED"
            if (dao.transition(position, token, "SENDING", status) != 1) return
            if (status == "SENT") {
                // The command is built with "0000" as password and its first occurrence is
                // replaced by dots, so the log never holds the real password.
                val masked = DeviceCommands(
                    RelayCredentialsStore.get(context, gate).credentials.value.model,
                ).deleteNumber("0000", position.toString())
                    .replaceFirst("0000", "••••")
                // Only a successful send is written to the SMS log.
                db.smsLogDao().insert(
                    SmsLogEntry(
                        0L,
                        SmsDirection.GESENDET,
                        masked,
                        "TEMP_ACCESS_EXPIRED",
                        System.currentTimeMillis(),
                    ),
                )
            }
        }
    }
}
