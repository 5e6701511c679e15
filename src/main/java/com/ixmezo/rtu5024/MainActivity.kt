/*
 * Hosts the Compose UI for the gate that GateRegistry marks as active, and rebuilds the view model
 * and screen whenever that selection changes. Intents carrying a gate id write into the registry,
 * and the registry's active flow then drives the UI. Each resume restores expiry state in the
 * background, schedules the periodic jobs and refreshes the widgets. Start and stop events go to
 * AppVisibility.
 */
package com.ixmezo.rtu5024

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.ixmezo.rtu5024.backup.CloudBackup
import com.ixmezo.rtu5024.csv.CsvSyncJobs
import com.ixmezo.rtu5024.csv.CsvSyncStore
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.expiry.AccessExpiry
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.sms.AppVisibility
import com.ixmezo.rtu5024.ui.TorTheme
import com.ixmezo.rtu5024.widget.GateWidgetProvider
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    override fun onStart() {
        super.onStart()
        AppVisibility.onStart()
    }

    override fun onStop() {
        AppVisibility.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // This runs in lifecycleScope, so it does not block the resume and is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch { AccessExpiry.restore(applicationContext) }
        // Schlägt das Einplanen des CSV-Jobs fehl, wird für jedes Tor
        // ein Fehlerstatus gemeldet.
        runCatching { CsvSyncJobs.ensureScheduled(applicationContext) }.onFailure {
            for (gate in GateRegistry.get(applicationContext).gates.value) {
                val store = CsvSyncStore.get(applicationContext, gate.id)
                // The error is tagged with each store's current config generation.
                store.report(store.config.value.generation, "ERROR")
            }
        }
        // Unlike the CSV job, failures to schedule the health check and the backup are ignored and
        // not reported.
        runCatching {
            HealthCheck.ensureScheduled(applicationContext)
        }
        runCatching {
            CloudBackup.ensureScheduled(applicationContext)
        }
        // The widgets are refreshed on every resume, even when scheduling above failed.
        GateWidgetProvider.updateAll(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so a gate passed in the launching intent is selected before
        // the UI first collects registry.active.
        selectGateFrom(intent)
        setContent {
            TorTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val registry = GateRegistry.get(applicationContext)
                    val gate by registry.active.collectAsState()
                    // Keying by gate makes the provider keep a separate view model per gate, each
                    // created by a factory that captures that gate.
                    val viewModel = viewModel<IxmezoViewModel>(
                        key = gate,
                        factory = viewModelFactory {
                            initializer { IxmezoViewModel(application, gate) }
                        }
                    )
                    // key(gate) throws away the remembered composition state when the active gate
                    // changes.
                    key(gate) {
                        App(viewModel)
                    }
                }
            }
        }
    }

    // Das zu wählende Tor kann per Intent-Extra übergeben werden.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        selectGateFrom(intent)
    }

    private fun selectGateFrom(intent: Intent?) {
        intent?.getStringExtra(EXTRA_GATE)?.let {
            GateRegistry.get(this).select(it)
        }
    }

    companion object {
        const val EXTRA_GATE = "com.ixmezo.rtu5024.GATE"
    }
}
