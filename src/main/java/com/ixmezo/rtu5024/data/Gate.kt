package com.ixmezo.rtu5024.data

/**
 * One managed gate (relay). [id] names its own database and prefs files (see Gates.kt);
 * [name] is the custom name, "" when none was given.
 */
data class Gate(
    val id: String,
    val name: String,
    /** This build has no licence for a gate: nothing sets it, so it stays false. */
    val hasLicense: Boolean = false,
)
