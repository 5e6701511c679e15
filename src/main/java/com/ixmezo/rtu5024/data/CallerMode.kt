package com.ixmezo.rtu5024.data

/**
 * Anrufmodus der Steuerung.
 * UNBEKANNT steht für einen noch nicht bekannten Modus.
 */
enum class CallerMode {
    /**
     * Stored by name, so renaming a constant breaks rows already stored.
     */
    ALLE,
    NUR_AUTORISIERTE,
    UNBEKANNT,
}
