package com.ixmezo.rtu5024.sms

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.data.GateRegistry
import kotlinx.coroutines.launch

/**
 * Reiht eine vom Nutzer manuell weitergereichte Antwort-SMS in dieselbe
 * Verarbeitung ein wie andere Antworten ([ReplyProcessor], derselbe
 * Pending-Abgleich). Hart verdrahtet auf das Tor, das gerade aktiv ist.
 */
class ShareReplyActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only text from ACTION_SEND counts. Anything else becomes "", and the activity closes at
        // once.
        val text = intent
            ?.takeIf { it.action == Intent.ACTION_SEND }
            ?.getCharSequenceExtra(Intent.EXTRA_TEXT)
            ?.toString()
            ?.trim()
            ?: ""

        if (text.isEmpty()) {
            finish()
            return
        }

        // The gate is read once here, so the reply belongs to the gate active at launch.
        val gate = GateRegistry.get(this).active.value
        // lifecycleScope is cancelled on destroy, so processing and the toast may not finish.
        lifecycleScope.launch {
            ReplyProcessor.process(applicationContext, gate, text)
            Toast.makeText(
                this@ShareReplyActivity,
                R.string.manual_reply_done,
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }
}
