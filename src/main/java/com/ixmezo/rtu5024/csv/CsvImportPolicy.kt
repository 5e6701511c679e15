package com.ixmezo.rtu5024.csv

import com.ixmezo.rtu5024.data.TemporaryAccess

/** Decides what a CSV row does to the gate's timers; pure, without Android. */
object CsvImportPolicy {
    enum class Action {
        /** Nothing to do, and nothing to report. */
        SKIP,

        /** The row would touch a number or timer the CSV source does not own. */
        CONFLICT,

        /** A new temporary access: stored, scheduled and authorized by SMS. */
        GRANT,

        /** The source's own timer for this number gets the row's expiry. */
        UPDATE,
    }

    /**
     * @param journaled the row's key is already in the import journal
     * @param existing the temporary access for the row's phone on this relay, if any
     * @param source hash of the CSV source ([CsvSyncConfig.source])
     * @param permanent the phone is already stored as an authorized number
     */
    fun action(
        journaled: Boolean,
        row: CsvAccessRow,
        existing: TemporaryAccess?,
        source: String,
        permanent: Boolean,
        now: Long,
    ): Action {
        // A journaled row was handled by an earlier run and is never sent again.
        if (journaled) return Action.SKIP
        if (existing == null) {
            return when {
                // Granting an access that has already run out would only add and remove it.
                row.expiresAt <= now -> Action.SKIP
                // A timer would later delete a number that was authorized without one.
                permanent -> Action.CONFLICT
                else -> Action.GRANT
            }
        }
        // Timers set by hand or by another source stay as they are.
        if (existing.sourceKey != source) return Action.CONFLICT
        if (existing.status == "SCHEDULED") {
            return if (existing.expiresAt == row.expiresAt) Action.SKIP else Action.UPDATE
        }
        // The timer already ran (or is running): only a row still in the future grants again.
        return if (row.expiresAt > now) Action.UPDATE else Action.SKIP
    }
}
