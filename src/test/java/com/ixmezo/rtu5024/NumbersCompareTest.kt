package com.ixmezo.rtu5024

import android.Manifest
import android.app.Application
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
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import com.ixmezo.rtu5024.data.AppDatabase
import com.ixmezo.rtu5024.data.AuthorizedNumber
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.OnboardingStore
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.data.ValueSource
import com.ixmezo.rtu5024.sms.RelaySmsReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 6 (Numbers tab) and 10 (Compare tab), run from MainActivity with a configured RTU5024 gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp") // tall enough that the lazy lists compose every row
class NumbersCompareTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val relay = "+4915112345678"
    private val db get() = AppDatabase.getInstance(app, DEFAULT_GATE)

    @Before
    fun setUp() {
        TestHost.installStubs()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS)
        OnboardingStore.markDone(app)
        RelayCredentialsStore.get(app, DEFAULT_GATE).save(relay, "1234", "Europe/Berlin", DeviceModel.RTU5024)
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun sent() = shadowOf(app.getSystemService(SmsManager::class.java))
        .lastSentMultipartTextMessageParams?.let { it.destinationAddress + " " + it.parts.joinToString("") }
    private fun row(position: Int) = runBlocking { db.authorizedNumberDao().getByPosition(position) }
    private fun reply(text: String) = app.sendBroadcast(TestHost.smsReceived(relay, text))
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, TestHost.await(10) { idle(0); done() })

    // Every window (the activity and its dialogs) with its Compose semantics.
    private fun roots(): List<ViewRootForTest> = WindowInspector.getGlobalWindowViews().mapNotNull { find(it) }
    private fun find(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    private fun texts() = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.map { text(it) }.filter { it.isNotEmpty() }

    /**
     * Robolectric's window never turns app-visible, so Compose's relayout (run from draw) never
     * comes; lay every window out by hand after letting the clock run.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle(seconds: Long = 1) {
        TestHost.idle(seconds)
        repeat(3) { roots().forEach { it.measureAndLayoutForTest() }; TestHost.idle(0) }
    }

    /** Clicks the first clickable node showing [label] in any window, once it shows. */
    private fun click(label: String) {
        fun hit() = roots().flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
            .firstOrNull { SemanticsActions.OnClick in it.config && label in text(it) }
        TestHost.await(10) { idle(0); hit() != null }
        val node = hit() ?: error("no clickable '$label' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]-th text field of the topmost window (a dialog when one is open). */
    private fun type(index: Int, value: String) {
        val fields = nodes(roots().last().semanticsOwner.unmergedRootSemanticsNode).filter { SemanticsActions.SetText in it.config }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun launch(tab: String) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        click(tab)
    }

    @Test
    fun numbersTab() {
        launch(s(R.string.nav_users))
        // Add locally: the row is stored as the app's, no SMS goes out.
        click(s(R.string.user_add))
        type(0, "Anna")
        type(1, "+491701111111")
        click(s(R.string.action_save_local))
        waitFor("local row") { row(1)?.source == ValueSource.APP }
        assertNull(sent())

        // Query the slot: the reply replaces the number and keeps the name.
        click(s(R.string.action_query_sms))
        click(s(R.string.action_send_sms_now))
        waitFor("query SMS") { sent() == "$relay 1234#TEL001?" }
        reply("001:+491702222222")
        waitFor("queried row") { row(1)?.phoneNumber == "+491702222222" }
        assertEquals(ValueSource.DEVICE, row(1)!!.source)
        assertEquals("Anna", row(1)!!.name)

        // Delete by SMS: the delete command goes out, the row goes away.
        click(s(R.string.user_delete_sms))
        click(s(R.string.action_send_sms_now))
        waitFor("delete SMS") { sent() == "$relay 1234#TEL#001#" && row(1) == null }

        // Sync slots 1..2: slot 2 is queried only after slot 1 answered; stop ends the run.
        click(s(R.string.users_retrieve_from_relay))
        type(1, "2")
        click(s(R.string.sync_review_and_start))
        click(s(R.string.action_send_sms_now))
        waitFor("first sync SMS") { sent() == "$relay 1234#TEL001?" && app.resources.getQuantityString(R.plurals.sync_progress, 2, 1, 2) in texts() }
        idle(3)
        assertEquals("$relay 1234#TEL001?", sent())
        reply("001:+491703333333")
        waitFor("second sync SMS") { idle(1); sent() == "$relay 1234#TEL002?" }
        waitFor("synced row") { row(1)?.phoneNumber == "+491703333333" }
        click(s(R.string.sync_stop))
        waitFor("stopped") { s(R.string.sync_stopped) in texts() }
        assertTrue(texts().none { it.startsWith(app.resources.getQuantityString(R.plurals.sync_progress, 2, 2, 2)) })
    }

    @Test
    fun compareTab() {
        runBlocking {
            db.authorizedNumberDao().upsert(AuthorizedNumber(1, "Anna", "+491701111111", ValueSource.APP, 0))
            db.authorizedNumberDao().upsert(AuthorizedNumber(2, "Ben", "+491703333333", ValueSource.APP, 0))
        }
        launch(s(R.string.compare_title))
        // Compare slots 1..3; each reply fills the device snapshot, the app's list stays.
        type(1, "3")
        click(s(R.string.compare_start))
        click(s(R.string.action_send_sms_now))
        for ((slot, answer) in listOf("001" to "+491702222222", "002" to " Empty", "003" to "+491704444444")) {
            waitFor("query $slot") { idle(1); sent() == "$relay 1234#TEL$slot?" }
            reply("$slot:$answer")
        }
        waitFor("report") { s(R.string.compare_summary, 3, 3) in texts() }
        for (kind in listOf(R.string.compare_different, R.string.compare_only_app, R.string.compare_only_device)) {
            waitFor(s(kind)) { texts().any { it.endsWith(s(kind)) } }
        }
        assertEquals("+491701111111", row(1)!!.phoneNumber)

        // Write slot 1's app number to the device.
        click(s(R.string.compare_write_device))
        click(s(R.string.action_send_sms_now))
        waitFor("authorize SMS") { sent() == "$relay 1234#TEL+491701111111#001#" }
        // Adopt the device's number for slot 1; remove slot 2 (empty on the device) from the app.
        click(s(R.string.compare_adopt))
        waitFor("adopted") { row(1)?.phoneNumber == "+491702222222" }
        assertEquals(ValueSource.DEVICE to "Anna", row(1)!!.source to row(1)!!.name)
        click(s(R.string.compare_remove_local))
        waitFor("removed, one difference left") { row(2) == null && s(R.string.compare_summary, 3, 1) in texts() }

        click(s(R.string.compare_clear))
        waitFor("cleared") { s(R.string.compare_none) in texts() }
    }
}
