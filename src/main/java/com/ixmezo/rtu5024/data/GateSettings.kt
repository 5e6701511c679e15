package com.ixmezo.rtu5024.data

/**
 * Per-gate settings: how the gate is opened, health probe timing, and the
 * balance and validity tracking with their alert markers.
 *
 * [warnBelowCents] is the lower limit for the estimated balance. [healthRefAt] is the probe time
 * that the missing-reply rule counts: set when a probe SMS really went out, 0 before the first.
 */
data class GateSettings(
    val openMethod: OpenMethod = OpenMethod.CALL,
    val healthIntervalHours: Int = 0,
    val lastProbeAt: Long = 0L,
    val healthRefAt: Long = 0L,
    val lastReplyAt: Long = 0L,
    val alertedProbeAt: Long = 0L,
    val balanceCents: Long? = null,
    val balanceSetAt: Long = 0L,
    val costPerReplyCents: Long = 0L,
    val repliesSinceBalance: Int = 0,
    val warnBelowCents: Long = 0L,
    val validUntilEpochDay: Long? = null,
    val balanceAlerted: Boolean = false,
    val validityAlerted: Boolean = false,
) {
    /** Last known balance minus the cost of the replies received since then. */
    val estimatedBalanceCents: Long?
        get() = balanceCents?.let { it - costPerReplyCents * repliesSinceBalance }
}
