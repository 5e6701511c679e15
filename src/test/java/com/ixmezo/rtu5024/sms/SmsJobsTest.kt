/*
 * End-to-end tests that launch `MainActivity`, click the Compose screen through its semantics
 * tree, and check the resulting calls, SMS, log rows, stored state and notifications. Relay
 * replies are injected as SMS_RECEIVED broadcasts built by `TestHost.smsReceived`. The tree is
 * gathered from every window `WindowInspector` reports, so dialogs are found too. Each `idle`
 * forces a layout of all windows, because nothing draws them here. Job 12 pauses the
 * Choreographer, and `tearDown` unpauses it for later tests.
 */
package com.ixmezo.rtu5024.sms

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixmezo.rtu5024.MainActivity
import com.ixmezo.rtu5024.R
import com.ixmezo.rtu5024.TestHost
import com.ixmezo.rtu5024.actions.GateActions
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.CallerMode
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.GateSettingsStore
import com.ixmezo.rtu5024.data.OnboardingStore
import com.ixmezo.rtu5024.data.OpenMethod
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.SmsDirection
import com.ixmezo.rtu5024.data.SmsLogEntry
import com.ixmezo.rtu5024.data.ValueSource
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Jobs 4, 5, 7, 11, 12, 18 of shared/JOBS.md, each run from the class the host calls. */
@RunWith(RobolectricTestRunner::class)
class SmsJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every injected reply comes from this number, and every expected SMS goes to it.
     */
    private val relay = "+4917012345678"
    /**
     * A getter, so each use looks the database up after `setUp` has reset the singletons.
     */
    private val db get() = AppDatabase.getInstance(app, DEFAULT_GATE)

    @Before
    fun setUp() {
        TestHost.installStubs()
        // Sending and receiving SMS, calling for the call-open path, and notifications for the
        // reminder in job 18.
        shadowOf(app).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // Marked before any launch, so each test starts with onboarding already done.
        OnboardingStore.markDone(app)
        RelayCredentialsStore.get(app, DEFAULT_GATE).save(relay, "1234", "Europe/Berlin", DeviceModel.RTU5024)
    }

    @After
    fun tearDown() = ShadowChoreographer.setPaused(false) // not reset by Robolectric between tests

    /**
     * Builds the expected strings from resources, so assertions match what the screen shows in the
     * current locale.
     */
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun log(): List<SmsLogEntry> = runBlocking { db.smsLogDao().observeRecent().first() }
    private fun state() = runBlocking { db.relayStateDao().getState() }
    /**
     * Prefixes the destination so one comparison checks both the number and the text. Null before
     * any multipart send.
     */
    private fun lastSms(): String? = shadowOf(app.getSystemService(SmsManager::class.java))
        .lastSentMultipartTextMessageParams?.let { it.destinationAddress + " " + it.parts.joinToString("") }
    /**
     * Each poll also lays out every window, which `TestHost.await` alone does not do.
     */
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, TestHost.await(10) { idle(0); done() })
    private fun reply(text: String) = app.sendBroadcast(TestHost.smsReceived(relay, text))
    /**
     * `setup()` takes the activity through create, start and resume, and the idle lets the first
     * frame compose and lay out.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    // The screen across all windows (the activity and its dialogs).
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    /**
     * Searches every window view, not only the activity's, so open dialogs are found as well.
     */
    private fun roots() = WindowInspector.getGlobalWindowViews().mapNotNull { root(it) }
    private fun all(merged: Boolean) = roots()
        .flatMap { nodes(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }
    /**
     * A node with several texts yields them joined with `, `.
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    private fun texts() = all(false).map { text(it) }.filter { it.isNotEmpty() }
    /**
     * Substring match, so a label inside a longer text counts.
     */
    private fun shows(part: String) = texts().any { part in it }

    /** Runs the clock, then lays every window out (Robolectric's windows never draw, so Compose won't by itself). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle(seconds: Long = 1) {
        TestHost.idle(seconds)
        // Three rounds, so work set off by one layout, such as a dialog window or a recomposition,
        // is laid out in the next.
        repeat(3) { roots().forEach { it.measureAndLayoutForTest() }; TestHost.idle(0) }
    }

    /** Clicks the [nth] clickable showing [label] (-1: the last one, e.g. in a dialog over the screen). */
    private fun click(label: String, nth: Int = 0) {
        // Uses the merged tree, so a clickable parent carries its children's text. `nth` below
        // zero picks the last match.
        fun hit() = all(true).filter { SemanticsActions.OnClick in it.config && label in text(it) }
            .let { it.getOrNull(if (nth < 0) it.size - 1 else nth) }
        // Waits for the node to appear. Its result is ignored, because `hit()` is checked again
        // just below.
        TestHost.await(10) { idle(0); hit() != null }
        val node = hit() ?: error("no clickable '$label' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun job4_openGateByCallAndSmsWithRememberedMethod() {
        launch()
        click(s(R.string.open_by_call))
        // The call intent the click started, whose `tel` data must name the relay.
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(relay, call.data?.schemeSpecificPart)
        waitFor("call logged") { log().any { it.label == GateActions.LOG_LABEL_CALL && relay in it.text } }
        waitFor("result dialog") { shows(s(R.string.open_started)) }
        // Closes the result dialog so the next click lands on the screen behind it.
        click(s(R.string.open_dismiss))

        click(s(R.string.open_by_sms))
        // The open SMS is the password followed by `CC#`, logged under `RELAIS_AN`.
        waitFor("relay-on SMS") { lastSms() == "$relay 1234#CC#" && log().any { it.label == "RELAIS_AN" } }
        waitFor("result dialog") { shows(s(R.string.open_started)) }
        click(s(R.string.open_dismiss))

        // The remembered method (the chip) is what the widget's GateActions.open uses.
        click(s(R.string.open_method_sms))
        assertEquals(OpenMethod.SMS, GateSettingsStore.get(app, DEFAULT_GATE).settings.value.openMethod)
        // Opens through `GateActions.open` without the UI, using the remembered method.
        assertEquals(GateActions.Result.STARTED, runBlocking { GateActions.open(app, DEFAULT_GATE) })
        // Two `RELAIS_AN` rows, one from the button and one from `GateActions.open`, show that the
        // remembered SMS method was used rather than a call.
        assertEquals(2, log().count { it.label == "RELAIS_AN" })

        // With SMS permission withdrawn, opening by SMS must end in the permission message instead
        // of a send.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        click(s(R.string.open_by_sms))
        waitFor("permission dialog") { shows(s(R.string.sms_not_sent_permission)) }
    }

    @Test
    fun job5_callerModeSetAndQueryFromOverview() {
        launch()
        click(s(R.string.action_set_sms)) // first card: caller mode
        // `-1` picks the last match, the option in the dialog rather than any copy behind it.
        click(s(R.string.caller_mode_all), -1)
        click(s(R.string.action_send), -1)
        waitFor("set SMS") { lastSms() == "$relay 1234#AA#" }
        // Until the device confirms, the set value is attributed to the app.
        assertEquals(CallerMode.ALLE to ValueSource.APP, state()?.let { it.callerMode to it.callerModeSource })

        click(s(R.string.action_query_sms))
        click(s(R.string.action_send), -1)
        waitFor("query SMS") { lastSms() == "$relay 1234#AU?" }
        // The relay's answer to the `AU?` query. Once it is applied, the source turns to `DEVICE`
        // and the mode to `NUR_AUTORISIERTE`.
        reply("AU")
        waitFor("reply applied") { state()?.callerModeSource == ValueSource.DEVICE }
        assertEquals(CallerMode.NUR_AUTORISIERTE, state()?.callerMode)
        waitFor("shown") { shows(s(R.string.caller_mode_authorized_only)) && shows(s(R.string.source_device_confirmed)) }
    }

    @Test
    fun job7_relayRepliesBySmsAndShare() {
        // Registers the pending query directly, so the reply below is matched to slot 2 without
        // sending a query.
        PendingReplyTracker.set(DEFAULT_GATE, PendingReply(CommandKind.QUERY_NUMBER, position = 2))
        reply("002:004917099999999\n003: Empty")
        // The number is stored as the device wrote it, `0049…`. The `003: Empty` line is not
        // checked.
        waitFor("slot stored") { runBlocking { db.authorizedNumberDao().getByPosition(2) }?.phoneNumber == "004917099999999" }
        assertEquals(ValueSource.DEVICE, runBlocking { db.authorizedNumberDao().getByPosition(2) }?.source)
        assertTrue(log().any { it.direction == SmsDirection.EMPFANGEN && it.label == "QUERY_NUMBER" })

        PendingReplyTracker.set(DEFAULT_GATE, PendingReply(CommandKind.PASSWORD_CHANGE, newValue = "5678"))
        // The reply arrives through the share path instead of the SMS broadcast, while a password
        // change is pending.
        Robolectric.buildActivity(
            ShareReplyActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "New Password:5678"),
        ).setup()
        waitFor("password stored") { RelayCredentialsStore.get(app, DEFAULT_GATE).credentials.value.password == "5678" }
        // Logged under the pending command's label with the shared text unchanged.
        assertTrue(log().any { it.label == "PASSWORD_CHANGE" && it.text == "New Password:5678" })
    }

    @Test
    fun job11_logTabShowsSentAndReceivedRows() {
        launch()
        click(s(R.string.signal_query))
        click(s(R.string.action_send), -1)
        waitFor("query sent") { lastSms() == "$relay 1234#CSQ?" }
        reply("CSQ: 23")
        // The message includes the log and the waiting state to help when the wait fails.
        waitFor("reply logged ${log()} ${PendingReplyTracker.isWaiting(DEFAULT_GATE)}") { log().any { it.direction == SmsDirection.EMPFANGEN } }
        click(s(R.string.nav_history))
        val signal = s(R.string.signal_title)
        waitFor("rows shown") {
            // Both directions show, under the signal title and with the raw texts.
            shows(s(R.string.log_sent, signal)) && shows("1234#CSQ?") && shows(s(R.string.log_received, signal)) && shows("CSQ: 23")
        }
    }

    @Test
    fun job12_familyDetectionFromSetupTab() {
        launch()
        click(s(R.string.nav_device))
        click(s(R.string.detect_start))
        // Robolectric moves the clock a frame per vsync; with the spinner running, the probes' 120 s
        // would pass at once. Paused, only idleFor moves it (and frames lift the traversal barrier).
        ShadowChoreographer.setPaused(true)
        click(s(R.string.detect_start), -1) // the cost dialog's confirm
        waitFor("legacy probe") { lastSms() == "$relay 1234#M?" }
        reply("Relay action return SMS ON")
        val main = shadowOf(Looper.getMainLooper())
        var steps = 0
        // Small 50 ms steps until the legacy reply is logged as received. `steps` is shared with
        // the next loop, which caps both loops together at 1200.
        while (log().none { it.direction == SmsDirection.EMPFANGEN } && steps++ < 1000) { main.idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        // The modern probe gets no reply and times out after 120 s.
        while (!shows(s(R.string.detect_result_legacy)) && steps++ < 1200) { idle(1); Thread.sleep(5) }
        // The last SMS sent is the modern probe, which got no reply.
        assertEquals("$relay 1234EE", lastSms())
        assertTrue(texts().toString(), shows("Relay action return SMS ON"))
    }

    @Test
    fun job18_manualSmsOpensSmsAppOrReminds() {
        // Clears any visibility left over from an earlier test's activity.
        AppVisibility.onStop() // no activity of the app is started (an earlier test's may be)
        // No pending reply and the final flag false: the system SMS app is opened with the text
        // filled in.
        assertTrue(runBlocking { ManualSms.prepare(app, DEFAULT_GATE, relay, "1234#CC#", "RELAIS_AN", null, false) })
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, open.action)
        assertEquals("smsto" to relay, open.data?.scheme to open.data?.schemeSpecificPart)
        assertEquals("1234#CC#", open.getStringExtra("sms_body"))

        // In the background (no activity started) a reminder is posted instead.
        assertTrue(runBlocking {
            // The final flag is true and a pending reply is passed. The test expects a reminder
            // notification instead of a started activity.
            ManualSms.prepare(app, DEFAULT_GATE, relay, "1234#DD#", "RELAIS_AUS", PendingReply(CommandKind.OTHER), true)
        })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // `android.title` is the key behind `Notification.EXTRA_TITLE`.
        assertEquals(listOf(s(R.string.manual_notify_title)), posted.map { it.extras.getString("android.title") })
        // Passing a `PendingReply` to `prepare` registers it, so a reply to the manual SMS can be
        // matched.
        assertTrue(PendingReplyTracker.isWaiting(DEFAULT_GATE))
        // Both prepared messages are logged as `VORBEREITET`, newest first.
        assertEquals(listOf("1234#DD#", "1234#CC#"), log().filter { it.direction == SmsDirection.VORBEREITET }.map { it.text })
    }
}
