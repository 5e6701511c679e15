package com.ixmezo.rtu5024.backup

/**
 * Zustand des Cloud-Backups für die UI. [lastSuccessAt]/[lastAttemptAt] sind Zeitstempel
 * (0 = nie). Reine UI-Datenklasse ohne Android.
 */
data class CloudBackupState(
    val customerId: String? = null,
    val lastSuccessAt: Long = 0L,
    val lastAttemptAt: Long = 0L,
    /** True, wenn der letzte Versuch scheiterte. */
    val lastFailed: Boolean = false,
) {
    /** Cloud-Backup ist konfiguriert (Kundenschlüssel gesetzt). */
    val enabled: Boolean get() = customerId != null
}
