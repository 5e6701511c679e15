package com.ixmezo.rtu5024.sms

import com.ixmezo.rtu5024.data.CallerMode

/**
 * Parser für Teile der Relaiskarten-Antworten.
 */
object ReplyParser {

    /**
     * Liest das vom Relais bestätigte neue Passwort aus: die ersten vier
     * Ziffern nach dem Wort "password".
     */
    fun parseNewPassword(text: String): String? {
        // \D* skips any non-digits, so "Password is: 1234" gives "1234". A longer run such as
        // "123456" gives "1234".
        val match = Regex("password\\D*(\\d{4})", RegexOption.IGNORE_CASE).find(text)
        return match?.groupValues?.get(1)
    }

    fun parseCallerMode(text: String): CallerMode? {
        val normalized = text.uppercase()
        // AU/AA als eigenständige Wörter; "AUTHORIZED" darf nicht auf AU matchen.
        return when {
            // AU is checked before AA, so text containing both yields NUR_AUTORISIERTE.
            normalized.contains(Regex("\\bAU\\b|ALLOW USER NUMBER|AUTHORIZED.*ONLY")) ->
                CallerMode.NUR_AUTORISIERTE
            normalized.contains(Regex("\\bAA\\b|ALLOW ALL NUMBERS")) ->
                CallerMode.ALLE
            else -> null
        }
    }

    /**
     * Liest die Relaiszeit in Sekunden. Bevorzugt werden Zahlen mit
     * Sekunden-Einheit; gibt es keine, zählt jede freistehende Zahl.
     * Angenommen wird nur der erste Wert in 0…19; ein Wert außerhalb
     * dieses Bereichs heißt "nicht lesbar", nicht "geklemmt".
     */
    fun parseRelayTimeSeconds(text: String): Double? {
        // The lookarounds stop a number from being split. "12.5" is one value, not 12 and 5.
        val number = """(?<![\d.,])([0-9]+(?:[.,][0-9]+)?)(?![\d.,])"""
        val hasSeconds = Regex(
            number + """\s*(?:seconds?|secs?|sekunden?|sek|s)\b""",
            RegexOption.IGNORE_CASE,
        )
        // Values with a seconds unit win. In "Relay 1: 3s" the 1 is ignored and the result is 3.0.
        val candidates = hasSeconds.findAll(text).toList().ifEmpty { Regex(number).findAll(text).toList() }
        return candidates
            .mapNotNull { it.groupValues[1].replace(',', '.').toDoubleOrNull() }
            .firstOrNull { it in 0.0..19.0 }
    }

    /**
     * Liest, ob die Benachrichtigung ein- oder ausgeschaltet ist.
     * "ON"/"EIN" als eigenständiges Wort hat Vorrang vor "OFF"/"AUS".
     */
    fun parseNotificationEnabled(text: String): Boolean? {
        val normalized = text.uppercase()
        return when {
            normalized.contains(Regex("\\bON\\b|\\bEIN\\b")) -> true
            normalized.contains(Regex("\\bOFF\\b|\\bAUS\\b")) -> false
            else -> null
        }
    }

    /**
     * Parst Zeilen der Form "X:<Nummer>" bzw. "X=<Nummer>" zu
     * `{index: nummer|null}`; Indizes außerhalb 1..[maxUsers] werden ignoriert.
     *
     * Eine "X:Empty"- oder "X:Leer"-Zeile ist ein gelesener leerer Platz und
     * wird als explizites null geliefert; eine komplett fehlende Zeile
     * taucht in der Map gar nicht auf.
     */
    fun parseUserRows(text: String, maxUsers: Int = 200): Map<Int, String?> =
        Regex("""(?m)^\s*(\d{1,4})\s*[:=]\s*(\+?\d{5,15}|Empty|Leer)\s*$""", RegexOption.IGNORE_CASE)
            .findAll(text)
            .mapNotNull {
                val index = it.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                // Rows with out-of-range indices are dropped. If an index repeats, toMap keeps the
                // last row.
                if (index !in 1..maxUsers) return@mapNotNull null
                index to it.groupValues[2].takeIf { value ->
                    !value.equals("Empty", ignoreCase = true) && !value.equals("Leer", ignoreCase = true)
                }
            }
            .toMap()

    /** Liefert die erste Telefonnummer im gesamten Text. */
    fun parsePhoneNumber(text: String): String? =
        Regex("""\+?\d{5,15}""").find(text)?.value
}
