package com.ixmezo.rtu5024.sms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixmezo.rtu5024.MainActivity
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry

/**
 * Manueller Modus ([SmsMode.manual]): die SMS wird nicht gesendet, sondern der
 * Standard-SMS-App vorgefüllt übergeben; die Person sendet sie dort selbst ab.
 */
object ManualSms {

    private const val CHANNEL_ID = "manual_sms"

    /**
     * Opens the SMS app with [text] to [number] (ACTION_SENDTO smsto:). A [background] caller
     * while no activity is visible ([AppVisibility]) gets a reminder notification instead, whose
     * tap opens the same SMS. Once handed over, the SMS is logged as [SmsDirection.VORBEREITET]
     * under [label] and [pendingReply] is registered.
     *
     * @return false when no SMS app can be opened or the reminder cannot be shown
     */
    suspend fun prepare(
        context: Context,
        gate: String,
        number: String,
        text: String,
        label: String,
        pendingReply: PendingReply?,
        background: Boolean,
    ): Boolean {
        val sms = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
            .putExtra("sms_body", text)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val handedOver = if (background && !AppVisibility.visible) {
            remind(context, gate, text, sms)
        } else {
            try {
                context.startActivity(sms)
                true
            } catch (_: ActivityNotFoundException) {
                false
            }
        }
        if (!handedOver) return false
        if (pendingReply != null) PendingReplyTracker.set(gate, pendingReply)
        AppDatabase.getInstance(context, gate).smsLogDao().insert(
            SmsLogEntry(
                direction = SmsDirection.VORBEREITET,
                text = text,
                label = label,
                timestamp = System.currentTimeMillis(),
            )
        )
        return true
    }

    /** Posts the reminder; one per gate and text, so several prepared SMS stay apart. */
    private fun remind(context: Context, gate: String, text: String, sms: Intent): Boolean {
        val notifications = NotificationManagerCompat.from(context)
        if (!notifications.areNotificationsEnabled()) return false
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.manual_notify_channel),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
        }
        // PendingIntents ignore extras when compared, so the request code keeps the bodies apart.
        val id = "$gate\n$text".hashCode()
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val openSms = PendingIntent.getActivity(context, id, sms, flags)
        val openApp = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_GATE, gate)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            flags,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_gate)
            .setContentTitle(context.getString(R.string.manual_notify_title))
            .setContentText(context.getString(R.string.manual_notify_text))
            .setContentIntent(openSms)
            .addAction(0, context.getString(R.string.manual_notify_open_app), openApp)
            .setAutoCancel(true)
            .build()
        notifications.notify(id, notification)
        return true
    }
}
