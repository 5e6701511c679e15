/*
 * Draws the home-screen widget for the gate the registry marks active, and turns a tap on it into
 * opening that gate. Redraws arrive through onUpdate or updateAll, and both end in the shared
 * update, which builds one RemoteViews and applies it to every widget id. A tap sends a broadcast
 * back to this provider carrying the gate id. onReceive catches it, keeps the broadcast alive with
 * goAsync and opens the gate on an IO coroutine.
 */
package com.ixmezo.rtu5024.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.OpenMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Home-screen widget: shows the active gate and how it is opened; a tap opens that gate
 * with [GateActions.open] (its remembered method).
 */
class GateWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        update(context, manager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, including the system's widget update broadcast, goes to the base
        // class, which dispatches it to onUpdate.
        if (intent.action != ACTION_OPEN) {
            super.onReceive(context, intent)
            return
        }
        // A tap intent without a gate id is dropped.
        val gate = intent.getStringExtra(EXTRA_GATE) ?: return
        // Opening may write the log; the broadcast stays alive until that is done.
        val pending = goAsync()
        // The open runs off the main thread; finish sits in finally, so the broadcast is released
        // even when opening throws.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                GateActions.open(context.applicationContext, gate)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        /** Broadcast of a widget tap; [EXTRA_GATE] names the gate to open. */
        const val ACTION_OPEN = "com.ixmezo.rtu5024.widget.OPEN"
        const val EXTRA_GATE = "com.ixmezo.rtu5024.widget.GATE"

        /** Redraws every placed widget, e.g. after the gate, its name or its method changed. */
        fun updateAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, GateWidgetProvider::class.java))
            update(context, manager, ids)
        }

        private fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // With no placed widgets, nothing is drawn and the registry is never read.
            if (ids.isEmpty()) return
            val registry = GateRegistry.get(context)
            val gates = registry.gates.value
            // If the active id names no registered gate, the widgets keep their last views.
            val gate = registry.get(registry.active.value) ?: return
            // A blank name falls back to a numbered default from the gate's 1-based position, so
            // the second gate in the list gets number 2.
            val name = gate.name.ifBlank {
                context.getString(R.string.gate_default_name, gates.indexOf(gate) + 1)
            }
            val method = when (GateSettingsStore.get(context, gate.id).settings.value.openMethod) {
                OpenMethod.CALL -> R.string.open_by_call
                OpenMethod.SMS -> R.string.open_by_sms
            }
            // Each gate gets its own PendingIntent because the request code is its id's hash;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            val tap = PendingIntent.getBroadcast(
                context,
                gate.id.hashCode(),
                Intent(context, GateWidgetProvider::class.java)
                    .setAction(ACTION_OPEN)
                    .putExtra(EXTRA_GATE, gate.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val views = RemoteViews(context.packageName, R.layout.widget_gate).apply {
                setTextViewText(R.id.widget_title, name)
                setTextViewText(R.id.widget_subtitle, context.getString(method))
                setOnClickPendingIntent(R.id.widget_root, tap)
            }
            // Every widget shows the same active gate, so one views object serves all ids.
            for (id in ids) manager.updateAppWidget(id, views)
        }
    }
}
