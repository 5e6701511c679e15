package com.ixmezo.rtu5024.compare

import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.DeviceSnapshotEntry
import com.ixmezo.rtu5024.sms.phoneNumbersMatch

/**
 * Reiner Abgleich der Geräte-Freigaben mit den App-Einträgen — ohne Android, voll testbar.
 *
 * Beide Seiten werden über dieselbe Position einander zugeordnet.
 */
object DeviceComparison {

    enum class Kind {
        /** Gerät trägt eine Nummer, der App-Eintrag an dieser Position fehlt. */
        ONLY_DEVICE,

        /** App-Eintrag ohne Gegenstück im Gerät (Position dort leer). */
        ONLY_APP,

        /** Beide belegt, aber unterschiedliche Nummern. */
        DIFFERENT,
    }

    data class Difference(
        val position: Int,
        val kind: Kind,
        val local: AuthorizedNumber?,
        val devicePhone: String?,
    )

    data class Report(
        /** Antworteinträge, die [compare] auswertete (= `snapshot.size`). */
        val answered: Int,
        val matching: Int,
        val differences: List<Difference>,
    )

    /**
     * Wertet [snapshot] in Positionsreihenfolge aus. Nur die tatsächlich beantworteten Positionen
     * zählen — eine gekappte Antwort liefert weniger Einträge und wertet sich entsprechend aus.
     */
    fun compare(local: List<AuthorizedNumber>, snapshot: List<DeviceSnapshotEntry>): Report {
        /**
         * If two local entries share a position, the last one wins.
         */
        val localByPos = local.associateBy { it.position }
        var matching = 0
        /**
         * Only positions in the snapshot are visited. Local entries at positions the device did
         * not answer are neither counted nor reported. Differences come out in ascending position
         * order.
         */
        val differences = snapshot.sortedBy { it.position }.mapNotNull { entry ->
            val l = localByPos[entry.position]
            val d = entry.phoneNumber
            when {
                // A position empty on both sides counts as matching.
                l == null && d == null -> {
                    matching++
                    null
                }
                l == null -> Difference(entry.position, Kind.ONLY_DEVICE, null, d)
                d == null -> Difference(entry.position, Kind.ONLY_APP, l, null)
                phoneNumbersMatch(l.phoneNumber, d) -> {
                    matching++
                    null
                }
                else -> Difference(entry.position, Kind.DIFFERENT, l, d)
            }
        }
        /**
         * Each snapshot entry adds either a match or a difference, so matching + differences.size
         * == answered.
         */
        return Report(
            answered = snapshot.size,
            matching = matching,
            differences = differences,
        )
    }
}
