package com.ixmezo.rtu5024.health

import com.ixmezo.rtu5024.data.GateSettings
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale

/**
 * Pure rules of the health check and the SIM balance: when a probe waits for its reply,
 * when the balance is low, when the validity ends soon, and amounts in cents as text.
 */
object HealthPolicy {

    /** Days before the last valid day from which the validity counts as ending. */
    const val VALIDITY_WARN_DAYS = 7L

    /** A probe was really sent ([GateSettings.healthRefAt]) and no reply has come in since. */
    fun awaitingReply(settings: GateSettings): Boolean =
        settings.healthRefAt > 0L && settings.lastReplyAt < settings.healthRefAt

    /** The estimated balance is below the warning limit (only with a balance and a limit set). */
    fun lowBalance(settings: GateSettings): Boolean {
        val estimated = settings.estimatedBalanceCents ?: return false
        return settings.warnBelowCents > 0L && estimated < settings.warnBelowCents
    }

    /** The SIM validity ends within [VALIDITY_WARN_DAYS] days of [today] or has already ended. */
    fun validityEnding(settings: GateSettings, today: LocalDate): Boolean {
        val lastDay = settings.validUntilEpochDay ?: return false
        return today.toEpochDay() >= lastDay - VALIDITY_WARN_DAYS
    }

    /** Cents as an amount with two decimals in [locale], e.g. 1250 → "12.50" / "12,50". */
    fun formatAmount(cents: Long, locale: Locale): String =
        NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }.format(BigDecimal.valueOf(cents, 2))

    /**
     * Reads an amount typed by the user ("12", "12.5", "12,50") as cents.
     * Null for anything else (letters, several separators, more than two decimals).
     */
    fun parseAmount(text: String): Long? {
        val plain = text.trim().replace(',', '.')
        if (!AMOUNT.matches(plain)) return null
        return runCatching { BigDecimal(plain).movePointRight(2).longValueExact() }.getOrNull()
    }

    private val AMOUNT = Regex("""\d+(\.\d{1,2})?|\.\d{1,2}""")
}
