/*
 * Sends a notification on or off command over SMS for each list entry, then records the new
 * setting in the stored relay state.
 */
package com.ixmezo.rtu5024

import android.app.Application
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.sms.SmsGateway

internal object NotificationSetter {
    suspend fun set(
        list: List<String>,
        model: IxmezoViewModel,
        target: String,
        enabled: Boolean
    ) {
        list.forEach {
            if (!SmsGateway.sendCommand(
                    model.getApplication<Application>(),
                    model.gate,
                    target,
                    it,
                    if (enabled) "BENACHRICHTIGUNG_AN" else "BENACHRICHTIGUNG_AUS"
                )
            ) {
                // Any failed send returns before the upsert, so the stored flag keeps its old
                // value even if earlier sends succeeded.
                return
            }
        }
        // With an empty list nothing is sent, but the state is still updated.
        model.db.relayStateDao().upsert(
            model.relayState.value.copy(
                notificationEnabled = enabled,
                notificationSource = ValueSource.APP,
                notificationUpdatedAt = System.currentTimeMillis()
            )
        )
    }
}
