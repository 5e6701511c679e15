/*
 * Shows a card that describes a branding request and lets the user start one in the device's email
 * app. The address in BRANDING_EMAIL appears in a selectable row. The button builds a mailto URI
 * whose subject and body come from string resources and are percent-encoded, then hands it to
 * ACTION_SENDTO. The only state, noEmailApp, records the outcome of the last tap and decides
 * whether an error line with the address appears below the button.
 */
package com.ixmezo.rtu5024.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ixmezo.rtu5024.R

// Kontaktadresse fuer Branding-Anfragen
private const val BRANDING_EMAIL = "kontakt@branding.example"

/**
 * Menuepunkt "Branding".
 *
 * Button, der die Standard-E-Mail-App des Systems oeffnet
 * (ACTION_SENDTO mailto:) - kein Versenden direkt aus der App heraus.
 * Betreff und Text werden direkt uebergeben.
 */
@Composable
fun BrandingCard() {
    val context = LocalContext.current
    // Remembered across recompositions and false at first, so no error shows before the first tap;
    // a later successful launch resets it to false.
    var noEmailApp by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            CardHeading(Icons.Default.Palette, stringResource(R.string.brand_title))

            Text(stringResource(R.string.brand_description), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.brand_options), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.brand_process), style = MaterialTheme.typography.bodySmall)

            // Adresse markierbar (Long-Press zum Markieren)
            SelectionContainer {
                // Wrapped in SelectionContainer so the address can be long-pressed and copied,
                // which still works when no email app is installed; the icon has a null
                // contentDescription and only decorates the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Mail, contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(6.dp))
                    Text(BRANDING_EMAIL, color = MaterialTheme.colorScheme.primary)
                }
            }

            // Uri.encode percent-escapes spaces and reserved characters, so a resource text such
            // as "A & B" becomes "A%20%26%20B" and cannot end the subject parameter early or start
            // a new one.
            Button(
                onClick = {
                    val subject = Uri.encode(
                        context.getString(R.string.brand_email_subject))
                    val body = Uri.encode(
                        context.getString(R.string.brand_email_body))
                    val mail = Uri.parse("mailto:$BRANDING_EMAIL" +
                            "?subject=$subject&body=$body")
                    try {
                        // ACTION_SENDTO mit mailto: - ohne FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(Intent(Intent.ACTION_SENDTO, mail))
                        // Clears an error left by an earlier failed tap once a launch succeeds.
                        noEmailApp = false
                    } catch (_: ActivityNotFoundException) {
                        // startActivity throws this when no activity can handle the mailto intent,
                        // so the user gets the fallback message instead of a crash.
                        noEmailApp = true
                    }
                }
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.brand_request))
            }

            // Appears only after a failed launch; the address is passed as the format argument of
            // brand_email_missing so the user can write to it by hand.
            if (noEmailApp) {
                Text(
                    text = stringResource(R.string.brand_email_missing, BRANDING_EMAIL),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
