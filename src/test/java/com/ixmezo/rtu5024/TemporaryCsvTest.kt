package com.ixmezo.rtu5024

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixmezo.rtu5024.csv.CsvSyncJobService
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.OnboardingStore
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.RelayStateEntity
import com.ixmezo.rtu5024.data.ValueSource
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/** Job 8: temporary access granted on the Temporary tab; at expiry the delete SMS goes out. */
class TemporaryCsvTest : TemporaryTab() {
    private fun status() = runBlocking { db.temporaryAccessDao().get(5)?.status }

    @Test
    fun temporaryGrantExpiresWithDeleteSms() {
        click(s(R.string.expiry_action))
        click(s(R.string.expiry_accept)) // one day, the dialog's default
        click(s(R.string.expiry_confirm))
        assertTrue(TestHost.await { status() == "SCHEDULED" && sms.lastSentMultipartTextMessageParams != null })
        assertEquals(relay to listOf("1234#TEL+491701234567#005#"), sms.lastSentMultipartTextMessageParams.let { it.destinationAddress to it.parts })
        val expiresAt = runBlocking { db.temporaryAccessDao().get(5)!!.expiresAt }
        assertEquals(System.currentTimeMillis() + 86_400_000.0, expiresAt.toDouble(), 60_000.0)
        assertEquals(expiresAt, alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        // A reboot drops the alarms; the receiver sets them again.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        assertTrue(TestHost.await { alarms.scheduledAlarms.isNotEmpty() })
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(expiresAt, alarm.triggerAtMs)
        // The day passes (the wall clock can't be moved, so the expiry is) and the alarm fires.
        runBlocking { db.temporaryAccessDao().run { upsert(get(5)!!.copy(expiresAt = System.currentTimeMillis() - 1)) } }
        alarms.fireAlarm(alarm)
        assertTrue(TestHost.await { status() == "SENDING" && sms.lastSentTextMessageParams != null })
        val sent = sms.lastSentTextMessageParams
        assertEquals(relay to "1234#TEL#005#", sent.destinationAddress to sent.text)
        // The send result arrives through the sent intent: SENT, logged without the password.
        app.sendOrderedBroadcast(shadowOf(sent.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        // The row turns SENT just before its log entry is written, so both are awaited.
        assertTrue(TestHost.await { status() == "SENT" && runBlocking { db.smsLogDao().lastSent()?.label } == "TEMP_ACCESS_EXPIRED" })
        assertEquals("TEMP_ACCESS_EXPIRED" to "••••#TEL#005#", runBlocking { db.smsLogDao().lastSent()!!.let { it.label to it.text } })
    }
}

/** Job 9: CSV sync set up on the Temporary tab, run by CsvSyncJobService (own class: one JVM each). */
class CsvSyncJobTest : TemporaryTab() {
    @Test
    @Config(qualifiers = "h2000dp") // tall, so the lazy list composes preview and report
    fun csvSyncGrantsUpdatesAndReportsConflicts() {
        var body = "name;phone;expires_at\nAnna;+491701111111;2099-01-01T10:00:00\n" +
            "Bernd;0049 170 2222222;2099-01-02T10:00:00+01:00\nEva;+491701234567;2099-01-03T10:00:00Z\n"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.csv") { ex -> body.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        server.start()
        try {
            click(s(R.string.csv_tab))
            listOf("http://127.0.0.1:${server.address.port}/a.csv", "10", "20").forEachIndexed { i, v -> TestHost.type(activity, i, v) }
            click(s(R.string.csv_preview))
            val found = app.resources.getQuantityString(R.plurals.csv_preview_summary, 3, 3)
            assertTrue(TestHost.await { TestHost.idle(); found in texts() })
            click(s(R.string.csv_enable))
            click("checkbox") { SemanticsProperties.ToggleableState in it.config }
            click(s(R.string.csv_enable))
            val scheduler = app.getSystemService(JobScheduler::class.java)!!
            assertTrue(TestHost.await { scheduler.allPendingJobs.size == 2 })
            // Run now: Anna and Bernd get the lowest free slots of 10..20; Eva, a permanent number, conflicts.
            runJob(scheduler.allPendingJobs.first { !it.isPeriodic }.id)
            assertTrue(s(R.string.csv_report, 2, 0, 1) in texts())
            val timers = runBlocking { db.temporaryAccessDao().getAll() }.filter { it.sourceKey != null }
            assertEquals(listOf(10 to "+491701111111", 11 to "+491702222222"), timers.map { it.position to it.phoneNumber })
            assertEquals(timers.map { it.expiresAt }.toSet(), alarms.scheduledAlarms.map { it.triggerAtMs }.toSet())
            assertEquals(listOf("1234#TEL+491702222222#011#"), sms.lastSentMultipartTextMessageParams.parts)
            // The periodic run sees Anna's new expiry: her timer moves, no SMS.
            body = body.replace("2099-01-01T10:00:00", "2099-02-01T10:00:00")
            sms.clearLastSentMultipartTextMessageParams()
            runJob(scheduler.allPendingJobs.first { it.isPeriodic }.id)
            assertTrue(s(R.string.csv_report, 0, 1, 1) in texts())
            assertEquals(null, sms.lastSentMultipartTextMessageParams)
            assertEquals(4_073_619_600_000, runBlocking { db.temporaryAccessDao().get(10)!!.expiresAt })
            // Stop: off, and the jobs are cancelled.
            click(s(R.string.csv_disable))
            assertTrue(TestHost.await { s(R.string.csv_off) in texts() && scheduler.allPendingJobs.isEmpty() })
        } finally {
            server.stop(0)
        }
    }

    private fun runJob(id: Int) {
        val service = Robolectric.buildService(CsvSyncJobService::class.java).create().get()
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, id, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params as JobParameters))
        assertTrue(TestHost.await { shadowOf(service).isJobFinished })
        TestHost.idle()
    }
}

/** The gate of [configuredGate] with Eva in slot 5, onboarding done; MainActivity on the Temporary tab. */
@RunWith(RobolectricTestRunner::class)
abstract class TemporaryTab {
    protected val app = RuntimeEnvironment.getApplication()
    protected val db get() = AppDatabase.getInstance(app, DEFAULT_GATE)
    protected val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    protected val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    protected val relay = RELAY
    protected lateinit var activity: Activity

    @Before
    fun setUp() {
        configuredGate(5, "+491701234567")
        OnboardingStore.markDone(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(s(R.string.temporary_nav))
    }

    protected fun s(id: Int, vararg args: Any): String = app.getString(id, *args)

    // The topmost of the activity's window and its dialogs, laid out first: the host here does
    // not lay out a Compose window again after a navigation by itself.
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun top(merged: Boolean = true): SemanticsNode {
        val windows = listOf(activity.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! }
        val root = windows.mapNotNull { findRoot(it.decorView) }.last().also { it.measureAndLayoutForTest() }
        return root.semanticsOwner.let { if (merged) it.rootSemanticsNode else it.unmergedRootSemanticsNode }
    }

    private fun findRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    protected fun texts() = nodes(top(false)).map { text(it) }.filter { it.isNotEmpty() }

    /** Clicks the first clickable node of the topmost window showing [label] (or passing [match]). */
    protected fun click(label: String, match: (SemanticsNode) -> Boolean = { label in text(it) }) {
        TestHost.idle()
        val node = nodes(top()).firstOrNull { SemanticsActions.OnClick in it.config && match(it) }
            ?: error("no clickable '$label' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        TestHost.idle()
    }
}

internal const val RELAY = "+491709990000"

/** Fresh install: RTU5024 gate, caller mode "authorized only", SMS and alarm permissions, Eva in [slot]. */
internal fun configuredGate(slot: Int, phone: String): AppDatabase {
    TestHost.installStubs()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    RelayCredentialsStore.get(app, DEFAULT_GATE).save(RELAY, "1234", "Europe/Berlin")
    return AppDatabase.getInstance(app, DEFAULT_GATE).also {
        runBlocking {
            it.relayStateDao().upsert(RelayStateEntity(callerMode = CallerMode.NUR_AUTORISIERTE))
            it.authorizedNumberDao().upsert(AuthorizedNumber(slot, "Eva", phone, ValueSource.APP, 0))
        }
    }
}
