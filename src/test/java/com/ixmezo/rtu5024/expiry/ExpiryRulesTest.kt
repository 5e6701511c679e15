package com.ixmezo.rtu5024.expiry

import android.app.Activity
import android.app.AlarmManager
import android.telephony.SmsManager
import com.ixmezo.rtu5024.IxmezoViewModel
import com.ixmezo.rtu5024.RELAY
import com.ixmezo.rtu5024.TestHost
import com.ixmezo.rtu5024.configuredGate
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.expiry.ExpiryPolicy.Action
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** ExpiryPolicy, ExpiryTime and AccessExpiry's status transitions (slot 7 of the default gate). */
@RunWith(RobolectricTestRunner::class)
class ExpiryRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getInstance(app, DEFAULT_GATE).temporaryAccessDao()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    private val berlin = ZoneId.of("Europe/Berlin")
    private val now get() = System.currentTimeMillis()

    @Before
    fun setUp() {
        configuredGate(7, "+491701234567")
    }

    private fun access(expiresAt: Long, status: String = "SCHEDULED", attemptedAt: Long? = null) =
        TemporaryAccess(7, "+491701234567", RELAY, expiresAt, "t", status, attemptedAt)
    private fun store(a: TemporaryAccess) = runBlocking { dao.upsert(a) }
    private fun status() = runBlocking { dao.get(7)!!.status }
    private fun dispatch() = runBlocking { AccessExpiry.dispatch(app, DEFAULT_GATE, 7, "t") }
    private fun onSent(result: Int) = runBlocking { AccessExpiry.onSent(app, DEFAULT_GATE, 7, "t", result) }

    @Test
    fun policyIgnoresWaitsFailsOrSends() {
        fun act(a: TemporaryAccess = access(1_000), token: String = "t", configured: Boolean = true, relay: String = RELAY,
                phone: String? = "0049 170 1234567", sms: Boolean = true, only: Boolean = true) =
            ExpiryPolicy.action(a, token, 2_000, configured, relay, phone, sms, only)
        assertEquals(listOf(Action.IGNORE, Action.IGNORE, Action.WAIT, Action.SEND, Action.SEND),
            listOf(act(token = "old"), act(access(1_000, "SENT")), act(access(3_000)), act(), act(phone = null)))
        assertEquals(List(5) { Action.FAIL }, listOf(act(configured = false), act(sms = false), act(only = false),
            act(relay = "+491700000000"), act(phone = "+491709999999")))
    }

    @Test
    fun expiryTimeKeepsWallClockAndRejectsGaps() {
        fun at(month: Int, day: Int, hour: Int, minute: Int = 0) = ZonedDateTime.of(2030, month, day, hour, minute, 0, 0, berlin)
        fun ms(t: ZonedDateTime) = t.toInstant().toEpochMilli()
        // A day over the spring change is 23 hours at the same wall-clock time.
        assertEquals(23 * 3_600_000L, ExpiryTime.afterDays(at(3, 30, 12), 1) - ms(at(3, 30, 12)))
        // 02:30 does not exist on 31 March 2030 and exists twice on 27 October 2030 (first offset unless chosen).
        val half = LocalTime.of(2, 30)
        assertThrows(IllegalArgumentException::class.java) { ExpiryTime.atDate(LocalDate.of(2030, 3, 31), half, berlin) }
        val autumn = LocalDate.of(2030, 10, 27)
        assertEquals(ms(at(10, 27, 2, 30)), ExpiryTime.atDate(autumn, half, berlin))
        assertEquals(ms(at(10, 27, 2, 30)) + 3_600_000, ExpiryTime.atDate(autumn, half, berlin, ZoneOffset.ofHours(1)))
        // The next 09:00 after 14:00 is tomorrow; a next 02:30 that falls in the gap is a day later.
        assertEquals(ms(at(6, 2, 9)), ExpiryTime.nextTime(at(6, 1, 14), LocalTime.of(9, 0)))
        assertEquals(ms(at(4, 1, 2, 30)), ExpiryTime.nextTime(at(3, 31, 1), half))
    }

    @Test
    fun dispatchWaitsFailsOrClaimsSending() {
        // Not due: stays SCHEDULED, the alarm is set for the expiry.
        val later = now + 3_600_000
        store(access(later))
        dispatch()
        assertEquals("SCHEDULED" to later, status() to alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        // Due, but the gate's relay number changed since the grant: FAILED, nothing sent.
        store(access(1_000).copy(relayNumber = "+491700000000"))
        dispatch()
        assertEquals("FAILED", status())
        assertNull(sms.lastSentTextMessageParams)
        // Due: SENDING, the delete SMS, and a timeout check two minutes ahead.
        store(access(1_000))
        dispatch()
        assertEquals("SENDING" to "1234#TEL#007#", status() to sms.lastSentTextMessageParams.text)
        assertEquals(now + 120_000.0, alarms.peekNextScheduledAlarm()!!.triggerAtMs.toDouble(), 5_000.0)
    }

    @Test
    fun sendResultAndTimeoutEndSending() {
        store(access(1_000, "SENDING", now))
        onSent(SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        onSent(Activity.RESULT_OK) // too late: stays FAILED
        assertEquals("FAILED", status())
        // Without a result the check re-arms until two minutes after the attempt, then fails.
        val attempted = now - 60_000
        store(access(1_000, "SENDING", attempted))
        dispatch()
        assertEquals("SENDING" to attempted + 120_000, status() to alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        store(access(1_000, "SENDING", attempted - 61_000))
        dispatch()
        assertEquals("FAILED", status())
    }

    @Test
    fun retryRearmsFailedAndMarkSentEndsReminded() {
        val model = IxmezoViewModel(app, DEFAULT_GATE)
        store(access(now + 3_600_000, "FAILED")) // not yet due: no retry
        model.retryExpiry(7)
        TestHost.idle()
        assertEquals("FAILED", status())
        store(access(1_000, "FAILED")) // due: a new token, sent at once
        model.retryExpiry(7)
        assertTrue(TestHost.await { status() == "SENDING" && sms.lastSentTextMessageParams != null })
        assertNotEquals("t", runBlocking { dao.get(7)!!.token })
        // A reminded entry waits for the user: the alarm leaves it, "mark sent" ends it.
        store(access(1_000, "REMINDED"))
        dispatch()
        assertEquals("REMINDED", status())
        model.markExpirySent(7)
        assertTrue(TestHost.await { status() == "SENT" && !AccessExpiry.mutex.isLocked })
    }
}
