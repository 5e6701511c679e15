package com.ixmezo.rtu5024.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.health.HealthPolicy
import com.ixmezo.rtu5024.i18n.appLocale

// Returns a callback that asks for the notification permission on Android 13+
// when notifications are not yet allowed.
@Composable
private fun rememberNotificationRequest(): () -> Unit {
    val context = LocalContext.current
    // The grant result is ignored here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on context and launcher, so recompositions reuse the same callback until either
    // changes.
    return remember(context, launcher) {
        {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices
            // request nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !HealthCheck.canNotify(context)
            ) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

@Composable
fun HealthCard(viewModel: IxmezoViewModel) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val requestNotifications = rememberNotificationRequest()
    val locale = appLocale(context)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CardHeading(Icons.Default.MonitorHeart, context.getString(R.string.health_title))
            Text(
                context.getString(R.string.health_intro),
                style = MaterialTheme.typography.bodySmall
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HealthCardFlowContent(viewModel, requestNotifications, settings, context)
            }
            // An interval of zero hides the probe status and the notification warning; the
            // last-reply line below is always shown.
            if (settings.healthIntervalHours > 0) {
                val statusRes = when {
                    // No probe sent yet (timestamp 0) gives no status line at all, so the later
                    // branches only run once a probe exists.
                    settings.lastProbeAt == 0L -> null
                    !HealthPolicy.awaitingReply(settings) -> R.string.health_status_ok
                    // A reply is still expected within 30 minutes of the probe.
                    System.currentTimeMillis() - settings.lastProbeAt <
                        1_800_000L -> R.string.health_status_waiting

                    else -> R.string.health_status_missing
                }
                statusRes?.let {
                    Text(
                        context.getString(it),
                        style = MaterialTheme.typography.titleSmall,
                        color = if (it == R.string.health_status_missing) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                }
                // Shown whenever notifications are off, regardless of probe state.
                if (!HealthCheck.canNotify(context)) {
                    Text(
                        context.getString(R.string.health_notifications_off),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            Text(
                context.getString(
                    R.string.health_last_reply,
                    if (settings.lastReplyAt > 0) {
                        dateTime(settings.lastReplyAt, locale)
                    } else {
                        context.getString(R.string.health_never)
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
