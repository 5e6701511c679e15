package com.ixmezo.rtu5024.sms

/**
 * Erkennt die Befehlsfamilie eines Geräts über je eine Abfrage, die nur eine Familie kennt
 * (shared/device-commands.md §3). Both probes only read settings, so they change nothing on
 * the device.
 */
object FamilyDetection {

    enum class Family { LEGACY, MODERN, AMBIGUOUS, NO_REPLY }

    /** Legacy-only query of the confirmation setting: `pwd#M?` → "Relay action return SMS ON|OFF". */
    fun legacyProbe(pwd: String): String = "$pwd#M?"

    /** Modern-only status query: `pwdEE` → "Relay ON|OFF; GSM Signal Value: nn". */
    fun modernProbe(pwd: String): String = "${pwd}EE"

    fun classify(legacyAnswered: Boolean, modernAnswered: Boolean): Family = when {
        legacyAnswered && modernAnswered -> Family.AMBIGUOUS
        legacyAnswered -> Family.LEGACY
        modernAnswered -> Family.MODERN
        else -> Family.NO_REPLY
    }
}
