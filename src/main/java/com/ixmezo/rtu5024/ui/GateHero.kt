/*
 * Builds the hero card at the top of the gate screen from plain values the caller supplies, so it
 * holds no state of its own. GateHero lays out, top to bottom: the brand label, the tagline, the
 * phone line, a drawn gate sketch, the user count and relay duration side by side, a note, and a
 * full-width button. The button runs the caller's onUsers callback. Its text comes from
 * GateHeroButtonLabel.
 */
package com.ixmezo.rtu5024.ui

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.i18n.appLocale
import com.ixmezo.rtu5024.i18n.ltr
import java.text.NumberFormat

@Composable
fun GateHero(phone: String, users: Int, duration: String, onUsers: () -> Unit, modelName: String = "RTU5024") {
    val sky = BrandSky
    val accent = BrandAccent
    val context = LocalContext.current
    Card(shape = RoundedCornerShape(32.dp), colors = CardDefaults.cardColors(containerColor = BrandNavy, contentColor = Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(BrandNavy, BrandNavyEnd))).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only the literal substring RTU5024 in the resource text is swapped for modelName, so
            // a translation that lacks it shows the label unchanged.
            Text(context.getString(R.string.hero_brand_label).replace("RTU5024", modelName), color = BrandSky, style = MaterialTheme.typography.labelMedium)
            Text(context.getString(R.string.hero_tagline), style = MaterialTheme.typography.headlineLarge)
            // A phone made only of whitespace counts as not set up. Any other value is shown
            // through ltr().
            Text(if (phone.isBlank()) context.getString(R.string.hero_device_not_set_up) else phone.ltr(), color = BrandMuted)
            // Gate sketch: glow, ground line, frame, bars, center seam, handle and posts
            val onDraw: DrawScope.() -> Unit = remember(sky, accent) { {
                val w = size.width; val h = size.height
                drawCircle(sky.copy(alpha = 0.06f), radius = w * 0.35f, center = Offset(w * 0.75f, h * 0.50f))
                drawLine(Color(0xFF49698C), Offset(0f, h * 0.91f), Offset(w, h * 0.91f), strokeWidth = 2.dp.toPx())
                // The frame spans 8% to 92% of the width and 20% to 88% of the height. For a 400
                // by 132 px canvas, left is 32, width is 336, top is 26.4 and height is about
                // 89.8.
                val left = w * 0.08f; val top = h * 0.20f; val width = w * 0.84f; val height = h * 0.68f
                drawRoundRect(Color(0xFF94AFCB), Offset(left, top), Size(width, height), style = Stroke(2.dp.toPx()))
                // i runs from 1 to 17, giving 17 bars that split the frame into 18 equal gaps
                // without drawing over its side edges. With width 336 the bars sit about 18.7 px
                // apart, and each is inset 5 px from the top and bottom of the frame.
                for (i in 1 until 18) { val x = left + width * i / 18; drawLine(Color(0xFF7291B6), Offset(x, top + 5f), Offset(x, top + height - 5f), strokeWidth = 1.5.dp.toPx()) }
                // The seam sits at exactly half the width, and the handle dot at 54% sits just to
                // its right.
                drawLine(accent, Offset(w * 0.50f, top), Offset(w * 0.50f, top + height), strokeWidth = 3.dp.toPx())
                drawCircle(accent, radius = 4.dp.toPx(), center = Offset(w * 0.54f, h * 0.58f))
                // Each post is 8dp wide and sits flush against the outside of the frame. It starts
                // 8 px above the frame top and, being height plus 14 px tall, ends 6 px below the
                // frame bottom.
                drawRect(Color(0xFFB8CBE0), Offset(left - 8.dp.toPx(), top - 8f), Size(8.dp.toPx(), height + 14f))
                drawRect(Color(0xFFB8CBE0), Offset(left + width, top - 8f), Size(8.dp.toPx(), height + 14f))
            } }
            Canvas(modifier = Modifier.fillMaxWidth().height(132.dp), onDraw = onDraw)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(context.getString(R.string.hero_users_label), color = BrandMuted, style = MaterialTheme.typography.labelSmall)
                    // The count is grouped by the app locale rather than the system one, so 1234
                    // reads 1,234 in English.
                    Text(NumberFormat.getIntegerInstance(context.appLocale()).format(users), color = BrandSky, style = MaterialTheme.typography.headlineSmall)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(context.getString(R.string.hero_relay_duration_label), color = BrandMuted, style = MaterialTheme.typography.labelSmall)
                    // duration is shown exactly as passed, with no formatting here.
                    Text(duration, color = BrandSky, style = MaterialTheme.typography.headlineSmall)
                }
            }
            Text(context.getString(R.string.hero_saved_values_note), color = BrandMuted, style = MaterialTheme.typography.bodySmall)
            Button(onClick = onUsers, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = BrandSky, contentColor = BrandNavy)) {
                GateHeroButtonLabel(context)
            }
        }
    }
}

/** Label of the hero's button, which leads to the authorized numbers. */
@Composable
fun GateHeroButtonLabel(context: Context) {
    Text(context.getString(R.string.hero_manage_users))
}
