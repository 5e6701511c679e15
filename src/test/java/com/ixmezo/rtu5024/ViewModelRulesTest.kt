/*
 * Tests IxmezoViewModel's refusals under Robolectric. Before each test the per-process singletons
 * are reset, SEND_SMS is granted and the default gate gets RTU5024 credentials with password 1234.
 * Each test then calls the view model and checks the last SMS the shadow SmsManager sent, the gate
 * database rows and `syncMessage`. The view model works asynchronously, so outcomes are polled
 * through `TestHost.await` instead of read at once. `DeviceComparison.compare` and
 * `DeviceModel.slot` are pure and are checked directly.
 */
package com.ixmezo.rtu5024

import android.Manifest
import android.app.Application
import android.telephony.SmsManager
import com.ixmezo.rtu5024.compare.DeviceComparison
import com.ixmezo.rtu5024.compare.DeviceComparison.Kind
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.DeviceSnapshotEntry
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.TemporaryAccess
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.sms.CommandKind
import com.ixmezo.rtu5024.sms.PendingReply
import com.ixmezo.rtu5024.sms.PendingReplyTracker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The view model's refusals and rules behind jobs 2, 3, 6 and 10, and the comparison they show. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val relay = "+4915112345678"
    private val db get() = AppDatabase.getInstance(app, DEFAULT_GATE)
    private val creds get() = RelayCredentialsStore.get(app, DEFAULT_GATE).credentials.value
    private lateinit var vm: IxmezoViewModel

    @Before
    fun setUp() {
        // Must run first, so the gate registry, stores and databases this test touches start
        // empty.
        TestHost.installStubs()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Saved before the view model is built, so it starts with a configured relay and password
        // 1234.
        RelayCredentialsStore.get(app, DEFAULT_GATE).save(relay, "1234", "Europe/Berlin", DeviceModel.RTU5024)
        vm = IxmezoViewModel(app, DEFAULT_GATE)
    }

    /**
     * Null until a multipart message is sent, which is what `assertNull(sent())` relies on. The
     * parts are joined so that a split message compares as one string.
     */
    private fun sent() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams?.parts?.joinToString("")
    /**
     * Fails with `what` as the message if `done` does not hold within 10 seconds of polling.
     */
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, TestHost.await(10, done))
    /**
     * A stored authorized number at `position` with an empty name, `APP` source and 0 as its last
     * value.
     */
    private fun number(position: Int, phone: String) = AuthorizedNumber(position, "", phone, ValueSource.APP, 0)

    @Test
    fun saveCredentialsRefusesDuplicateNumberAndDeviceChange() {
        // Another gate may not take this relay's number, even written nationally.
        val other = GateRegistry.get(app).add("B")
        val vmB = IxmezoViewModel(app, other.id)
        var saved = false
        // `0151 12345678` is the default gate's relay `+4915112345678` written nationally. It must
        // be seen as taken, so gate B is refused.
        vmB.saveCredentials("0151 12345678", "5678", "Europe/Berlin", DeviceModel.RTU5024) { saved = true }
        waitFor("duplicate") { vmB.syncMessage.value == R.string.gate_number_in_use }
        // Both halves in one pair: gate B's phone stays empty and the success callback never ran.
        assertEquals("" to false, RelayCredentialsStore.get(app, other.id).credentials.value.phoneNumber to saved)

        // With numbers stored, a new model is a device change and is refused.
        runBlocking { db.authorizedNumberDao().upsert(number(1, "+491701111111")) }
        // With a number stored in slot 1, switching RTU5024 to RTU5034 counts as a device change.
        // `saved` is still false from the refused call above.
        vm.saveCredentials(relay, "1234", "Europe/Berlin", DeviceModel.RTU5034) { saved = true }
        waitFor("blocked") { vm.syncMessage.value == R.string.device_change_blocked }
        assertEquals(DeviceModel.RTU5024 to false, creds.model to saved)
        // The same number in another spelling is no change: saved despite the stored numbers.
        vm.saveCredentials("0049 151 12345678", "4321", "Europe/Berlin", DeviceModel.RTU5024) { saved = true }
        // `0049 151 12345678` normalizes to the stored relay, so the new password 4321 is taken
        // even though numbers are stored.
        waitFor("same device saved") { saved && creds.password == "4321" }

        // A sent temporary access also blocks; with none left, the change resets the old device's state.
        runBlocking {
            db.authorizedNumberDao().deleteByPosition(1)
            // With slot 1 emptied, only this `SENT` temporary access is left to block the change.
            db.temporaryAccessDao().upsert(TemporaryAccess(3, "+491701111111", relay, 1, "t", status = "SENT"))
        }
        saved = false
        // Same model, but a different relay number is also a device change.
        vm.saveCredentials("+4915199999999", "4321", "Europe/Berlin", DeviceModel.RTU5024) { saved = true }
        waitFor("blocked by sent access") { vm.syncMessage.value == R.string.device_change_blocked }
        runBlocking {
            db.temporaryAccessDao().delete(3)
            db.relayStateDao().upsert(RelayStateEntity(callerMode = CallerMode.ALLE))
        }
        // A pending reply is registered so the test can check that the device change clears it.
        PendingReplyTracker.set(DEFAULT_GATE, PendingReply(CommandKind.QUERY_SIGNAL))
        vm.saveCredentials("+4915199999999", "4321", "Europe/Berlin", DeviceModel.RTU5034) { saved = true }
        waitFor("changed") { saved }
        assertEquals("+4915199999999" to DeviceModel.RTU5034, creds.phoneNumber to creds.model)
        assertEquals(CallerMode.UNBEKANNT, runBlocking { db.relayStateDao().getState()!!.callerMode })
        assertFalse(PendingReplyTracker.isWaiting(DEFAULT_GATE))
    }

    @Test
    fun slotsOutsideTheModelAndSendingGrantsAreRefused() {
        // Switches the model to RTU5015 before the out-of-range calls below.
        RelayCredentialsStore.get(app, DEFAULT_GATE).save(relay, "1234", "Europe/Berlin", DeviceModel.RTU5015)
        // RTU5015 holds 64 users: slot 0 and 65 send nothing, a range reaching past 64 sends nothing.
        vm.authorizeNumber("A", "+491701111111", 0)
        vm.authorizeNumber("A", "+491701111111", 65)
        vm.syncRange(60, 65)
        vm.compareRange(64, 65)
        // A single idle is enough here: the expected outcome is that nothing is sent or stored,
        // and one idle lets any queued work run.
        TestHost.idle()
        assertNull(sent())
        assertTrue(runBlocking { db.authorizedNumberDao().getAll() }.isEmpty())
        vm.authorizeNumber("A", "+491701111111", 64)
        // The grant SMS is the password, `TEL`, the number and the slot, separated by `#`.
        waitFor("slot 64 granted") { sent() == "1234#TEL+491701111111#64#" }

        // A temporary access being sent at the slot blocks a grant there; one for another number too.
        runBlocking {
            db.temporaryAccessDao().upsert(TemporaryAccess(5, "+491702222222", relay, 1, "t", status = "SENDING"))
            db.temporaryAccessDao().upsert(TemporaryAccess(6, "+491703333333", relay, 1, "u"))
        }
        vm.authorizeNumber("B", "+491702222222", 5)
        waitFor("sending") { vm.syncMessage.value == R.string.expiry_sending }
        vm.authorizeNumber("C", "+491704444444", 6)
        waitFor("other number") { vm.syncMessage.value == R.string.expiry_change_phone_first }
        // Neither refused grant stored a number or sent an SMS; only slot 64 from before remains.
        assertEquals(listOf(64), runBlocking { db.authorizedNumberDao().getAll() }.map { it.position })
        assertEquals("1234#TEL+491701111111#64#", sent())
    }

    @Test
    fun defaultGateIsNeverDeletedOthersOnlyWhenSettled() {
        assertFalse(runBlocking { vm.deleteGate() })
        val other = GateRegistry.get(app).add("B")
        val vmB = IxmezoViewModel(app, other.id)
        val dbB = AppDatabase.getInstance(app, other.id)
        // Default status: the gate still has an access whose removal has not been sent, so
        // deletion is blocked.
        runBlocking { dbB.temporaryAccessDao().upsert(TemporaryAccess(1, "+491701111111", relay, 1, "t")) }
        assertFalse(runBlocking { vmB.deleteGate() })
        assertEquals(R.string.gate_delete_blocked, vmB.syncMessage.value)
        // Upserting slot 1 again replaces the row, now `SENT`, which lets the gate be deleted.
        runBlocking { dbB.temporaryAccessDao().upsert(TemporaryAccess(1, "+491701111111", relay, 1, "t", status = "SENT")) }
        assertTrue(runBlocking { vmB.deleteGate() })
        assertEquals(listOf(DEFAULT_GATE), GateRegistry.get(app).gates.value.map { it.id })
    }

    @Test
    fun comparisonSortsEverySlotTheDeviceAnswered() {
        val local = listOf(number(1, "+491701111111"), number(2, "+491702222222"), number(3, "+491703333333"), number(9, "+491709999999"))
        // Listed out of slot order so the test also checks that differences come back sorted.
        val snapshot = listOf(5 to "+491705555555", 3 to null, 2 to "+491708888888", 1 to "0170 1111111", 4 to null)
            .map { (p, n) -> DeviceSnapshotEntry(p, n, 0) }
        // Trace: slot 1 matches despite the national spelling, and slot 4 is empty on both sides,
        // so 2 match. Slot 2 has two different numbers, slot 3 only in the app, slot 5 only on the
        // device. Slot 9 is not in the snapshot, leaving 5 answered.
        val report = DeviceComparison.compare(local, snapshot)
        // Slot 1 matches in another spelling, slot 4 is empty on both sides, slot 9 was not asked.
        assertEquals(5 to 2, report.answered to report.matching)
        assertEquals(listOf(2 to Kind.DIFFERENT, 3 to Kind.ONLY_APP, 5 to Kind.ONLY_DEVICE), report.differences.map { it.position to it.kind })
        // The first difference is slot 2, and it carries the number the device reported.
        assertEquals("+491708888888", report.differences[0].devicePhone)
    }

    @Test
    fun slotIsPaddedToTheModelsWidthWithinItsRange() {
        // The four entries, in declaration order, pad `7` to widths 3, 2, 3 and 4.
        assertEquals(listOf("007", "07", "007", "0007"), DeviceModel.entries.map { it.slot("7") })
        assertEquals("3000", DeviceModel.RTU5025.slot("3000"))
        // RTU5015 holds 1..64: `0` is below the range, `65` above it, and `x` is not a number.
        for (bad in listOf("0", "65", "x")) assertThrows(IllegalArgumentException::class.java) { DeviceModel.RTU5015.slot(bad) }
    }
}
