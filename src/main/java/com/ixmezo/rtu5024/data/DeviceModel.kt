package com.ixmezo.rtu5024.data

/**
 * Unterstützte Zentralen-Varianten mit Nutzergrenze und Stellenzahl der Speicherplätze.
 */
enum class DeviceModel(val title: String, val maxUsers: Int, val slotDigits: Int, val modern: Boolean) {
    RTU5024("RTU5024 · bisheriges SMS-Profil", 200, 3, false),
    RTU5015("RTU5015 · Grundversion V1.4 (64 Nutzer)", 64, 2, false),
    RTU5034("RTU5034 · V1.7", 200, 3, true),
    RTU5025("RTU5025 · V2.0 (3000 Nutzer)", 3000, 4, true),
    ;

    /** SMS-Slot mit führenden Nullen (bei drei Stellen: '1' -> '001'). */
    fun slot(position: String): String {
        // A non-numeric position throws IllegalArgumentException.
        val n = requireNotNull(position.toIntOrNull())
        // Out-of-range slots throw. For example, RTU5015 accepts 1..64, and RTU5025 turns "7" into
        // "0007".
        require(n in 1..maxUsers)
        return n.toString().padStart(slotDigits, '0')
    }

    /** Relaisbefehle werden unterstützt (nicht beim RTU5015). */
    val supportsRelayControl: Boolean get() = this != RTU5015

    /** Zurücksetzen per SMS nur beim RTU5024. */
    val supportsSmsReset: Boolean get() = this == RTU5024

    /**
     * Only RTU5024 and RTU5015 support setting queries.
     */
    val supportsSettingQueries: Boolean get() = !modern
}
