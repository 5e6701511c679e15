package com.ixmezo.rtu5024.expiry

import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.sms.normalizePhoneNumber

object ExpiryPolicy {
    enum class Action { IGNORE, WAIT, FAIL, SEND }

    /**
     * Decides whether an expiry callback may send the revocation SMS.
     *
     * The alarm generation must match the active scheduled record, the due time must have
     * arrived, the current relay must match the stored relay, the current phone (if any) must
     * match the stored phone, and both the app-level SMS gate and contact authorization must
     * still be enabled.
     */
    fun action(access: TemporaryAccess, token: String, now: Long, configured: Boolean, currentRelay: String, currentPhone: String?, smsAllowed: Boolean, authorizedOnly: Boolean): Action {
        // A token mismatch means the alarm belongs to a superseded schedule, so it is dropped
        // rather than failed.
        if (access.token != token || access.status != "SCHEDULED") return Action.IGNORE
        if (access.expiresAt > now) return Action.WAIT
        // The phone is compared only when a current phone exists; a null current phone skips that
        // check.
        if (!configured || !smsAllowed || !authorizedOnly || normalizePhoneNumber(currentRelay) != normalizePhoneNumber(access.relayNumber) || currentPhone != null && normalizePhoneNumber(currentPhone) != normalizePhoneNumber(access.phoneNumber)) return Action.FAIL
        return Action.SEND
    }
}
