package com.ixmezo.rtu5024.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Nimmt die Antworten der Relaiskarten über systemweite SMS-Broadcasts
 * entgegen. Jeder SMS-Receiver erhält jede eingehende SMS; gehandelt wird
 * deshalb nur bei Absendern, die zur Nummer eines Gates passen.
 */
class RelaySmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isNullOrEmpty()) return
        // The first part's sender stands for the whole message. A message without a sender is
        // ignored.
        val sender = parts[0].originatingAddress ?: return
        // Mehrteilige SMS wieder zu einem Text zusammensetzen.
        val body = parts.joinToString(separator = "") { it.messageBody.orEmpty() }

        // goAsync keeps the broadcast alive after onReceive returns. finish sits in finally so the
        // broadcast is released even if handleIncoming throws.
        val pending = goAsync()
        // The coroutine outlives onReceive, so it holds the application context rather than the
        // receiver's.
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                handleIncoming(appContext, sender, body)
            } finally {
                pending.finish()
            }
        }
    }

    /** Sucht das erste Gate, dessen gespeicherte Relaisnummer zum Absender
     *  passt, und reicht die Antwort an den [ReplyProcessor] weiter. */
    private suspend fun handleIncoming(context: Context, sender: String, body: String) {
        val registry = GateRegistry.get(context)
        // Only the first matching gate gets the reply. A blank number is skipped so it can never
        // match.
        val gate = registry.gates.value.find { gate ->
            val store = RelayCredentialsStore.get(context, gate.id)
            val number = store.credentials.value.phoneNumber
            number.isNotBlank() && phoneNumbersMatch(sender, number)
        } ?: return
        ReplyProcessor.process(context, gate.id, body)
    }
}
