/*
 * Holds one parsed import row, and key turns the URL, normalised relay, phone and expiry, joined
 * by newlines, into a lowercase SHA-256 hex digest.
 */
package com.ixmezo.rtu5024.csv

import com.ixmezo.rtu5024.sms.normalizePhoneNumber
import java.security.MessageDigest

data class CsvAccessRow(val name: String, val phone: String, val expiresAt: Long, val zoneId: String, val position: Int? = null) {
    fun key(url: String, relay: String) = hash("$url\n${normalizePhoneNumber(relay)}\n$phone\n$expiresAt")
    companion object {
        fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
