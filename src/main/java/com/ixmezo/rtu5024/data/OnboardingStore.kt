package com.ixmezo.rtu5024.data

import android.content.Context

/**
 * Saves whether the first-run onboarding is finished. A flag is enough here,
 * so the wizard doesn't reappear every time the app is opened.
 */
object OnboardingStore {

    private const val PREFS = "onboarding"
    private const val KEY_DONE = "done"

    /**
     * True if there's nothing left to guide the user through: the wizard was
     * already marked done, or credentials are configured for **any** gate.
     */
    fun isDone(context: Context): Boolean {
        // Once the flag is set, the per-gate credential checks below are skipped.
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)) {
            return true
        }
        // This creates and caches a credentials store for every gate, decrypting its prefs.
        val anyConfigured = GateRegistry.get(context).gates.value.any {
            RelayCredentialsStore.get(context, it.id).credentials.value.isConfigured()
        }
        if (anyConfigured) markDone(context) // once it's true, stays true
        return anyConfigured
    }

    fun markDone(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DONE, true).apply()
    }
}
