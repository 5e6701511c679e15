/*
 * Runs each broadcast's work on an IO coroutine and hands it to AccessExpiry. Expiry alarms and
 * SMS-sent callbacks carry a gate (falling back to DEFAULT_GATE), a position and a token. Boot,
 * package-replace, clock, timezone and exact-alarm permission broadcasts trigger restore. The
 * finally block releases the goAsync result once the work ends.
 */
package com.ixmezo.rtu5024.expiry

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives expiry alarms, SMS sent callbacks, and boot/time changes that require restoring schedules. */
class ExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Read before goAsync, because goAsync moves the pending result away from the receiver;
        // the SMS_SENT branch passes this code on.
        val resultCode = resultCode
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val gate = intent.getStringExtra("gate") ?: DEFAULT_GATE
                when (intent.action) {
                    // A missing token ends the coroutine with nothing sent on, and finally still
                    // calls finish; a missing position arrives as -1.
                    AccessExpiry.EXPIRE -> AccessExpiry.dispatch(context.applicationContext, gate, intent.getIntExtra("position", -1), intent.getStringExtra("token") ?: return@launch)
                    AccessExpiry.SMS_SENT -> AccessExpiry.onSent(context.applicationContext, gate, intent.getIntExtra("position", -1), intent.getStringExtra("token") ?: return@launch, resultCode)
                    Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> AccessExpiry.restore(context.applicationContext)
                }
            } finally { pending.finish() }
        }
    }
}
