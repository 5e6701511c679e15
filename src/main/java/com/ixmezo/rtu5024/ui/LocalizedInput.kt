package com.ixmezo.rtu5024.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection

/**
 * Character.digit accepts any Unicode decimal digit, so Persian "۳" becomes "3"; all other
 * characters pass through unchanged.
 */
fun normalizeDigits(text: String): String {
    val out = StringBuilder()
    for (ch in text) {
        val digit = Character.digit(ch, 10)
        out.append(if (digit >= 0) ('0' + digit) else ch)
    }
    return out.toString()
}

/** The same as [normalizeDigits], called on the text. */
@JvmName("normalizeDigitsOf")
fun String.normalizeDigits(): String = normalizeDigits(this)

/**
 * Parses a user-entered seconds value. Handles Persian/Arabic-Indic numerals
 * and a Persian/Arabic decimal separator.
 */
fun parseSecondsInput(text: String): Double? {
    // Both separators become '.', so "۱٫۵" parses as 1.5; unparseable text yields null.
    val cleaned = normalizeDigits(text).replace(',', '.').replace('٫', '.')
    return cleaned.toDoubleOrNull()
}

@Composable
fun LtrInputStyle(): TextStyle =
    LocalTextStyle.current.copy(textDirection = TextDirection.Ltr)
