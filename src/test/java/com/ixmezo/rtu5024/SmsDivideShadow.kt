package com.ixmezo.rtu5024

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * Robolectric's SDK 35 host has no SMS service behind SmsManager.divideMessage; this shadow splits
 * the text into 160-character parts instead and keeps ShadowSmsManager's record of sent messages.
 * Registered for every test in robolectric.properties.
 */
@Implements(SmsManager::class)
class SmsDivideShadow : ShadowSmsManager() {
    @Implementation
    protected fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(160).ifEmpty { listOf("") })
}
