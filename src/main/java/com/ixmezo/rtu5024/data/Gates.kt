package com.ixmezo.rtu5024.data

/** The always-present default gate. */
const val DEFAULT_GATE = "default"

/**
 * Name variants of the Prefs/DB files per gate: the default gate keeps the
 * base name, every other one is derived from the gate ID. Format:
 * `ixmezo-<id>.db` / `<base>-<id>`.
 */

/** Prefs file name of a per-gate setting, e.g. "relay_credentials" → "relay_credentials-carport". */
fun gateStorageName(base: String, gate: String): String =
    if (gate == DEFAULT_GATE) base else "$base-$gate"

/** DB file name of a gate, e.g. "ixmezo.db" → "ixmezo-carport.db". */
fun gateDatabaseName(gate: String): String =
    if (gate == DEFAULT_GATE) "ixmezo.db" else "ixmezo-$gate.db"
