package com.ixmezo.rtu5024.sms

/**
 * One spelling for a phone number: digits only, with a leading "+" kept; the international
 * prefix "00" becomes "+". "+49 170 1234567" and "0049 170 1234567" both give "+491701234567".
 * A national form ("0170 1234567" → "01701234567") stays national, since its country code is
 * not known; [phoneNumbersMatch] matches it against the international form.
 */
fun normalizePhoneNumber(number: String): String {
    val trimmed = number.trim()
    val digits = trimmed.filter { it.isDigit() }
    return when {
        trimmed.startsWith("+") -> "+$digits"
        digits.startsWith("00") -> "+" + digits.drop(2)
        else -> digits
    }
}

/** Same as [normalizePhoneNumber] as an extension (own JVM name: same signature otherwise). */
@JvmName("normalizePhoneNumberOf")
fun String.normalizePhoneNumber(): String = normalizePhoneNumber(this)

/**
 * Whether [a] and [b] name the same line. Equal normalized forms match. Otherwise the national
 * significant digits are compared: an international form ("+49 170…", "0049 170…", or digits
 * without a prefix such as a relay's "49170…") matches a national form ("0170…") when it is the
 * national number behind a country code of one to three digits.
 * Two international forms, or two national forms, must be equal.
 */
fun phoneNumbersMatch(a: String, b: String): Boolean {
    val x = normalizePhoneNumber(a)
    val y = normalizePhoneNumber(b)
    if (x.isEmpty() || y.isEmpty()) return false
    if (x == y) return true
    val xInternational = x.startsWith("+")
    val yInternational = y.startsWith("+")
    val xNational = !xInternational && x.startsWith("0")
    val yNational = !yInternational && y.startsWith("0")
    // Same kind of prefix on both sides: only equal numbers match (checked above).
    if (xInternational == yInternational && xNational == yNational) return false
    // National significant digits: without "+" and without the national trunk "0".
    val xs = x.removePrefix("+").trimStart('0')
    val ys = y.removePrefix("+").trimStart('0')
    if (xs == ys) return true
    val (long, short) = if (xs.length >= ys.length) xs to ys else ys to xs
    // The remainder in front is the country code (1–3 digits); short numbers are not matched.
    return short.length >= 6 && long.length - short.length in 1..3 && long.endsWith(short)
}
