package com.ixmezo.rtu5024

import android.app.Activity
import android.content.Intent
import android.provider.Telephony
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ixmezo.stubs.CloudBackupServer
import com.ixmezo.stubs.FakeAndroidKeyStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Host-side helpers: the stand-ins from stubs/ and a way to read and drive the Compose screen. */
object TestHost {
    private var server: CloudBackupServer? = null
    private val SINGLETONS = listOf(
        "data.GateRegistry", "data.GateSettingsStore", "data.RelayCredentialsStore", "data.AppDatabase",
        "csv.CsvSyncStore", "sms.PendingReplyTracker",
    )

    /**
     * Installs the AndroidKeyStore stand-in, points the app at a stand-in cloud server on 127.0.0.1
     * and forgets the app's per-process singletons, so each test starts as a fresh install.
     */
    fun installStubs(): CloudBackupServer {
        FakeAndroidKeyStore.install()
        com.ixmezo.rtu5024.sms.AppVisibility.onStop()
        for (name in SINGLETONS) {
            val type = Class.forName("com.ixmezo.rtu5024.$name")
            for (field in type.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }) {
                field.isAccessible = true
                when (val value = field.get(null)) {
                    is MutableMap<*, *> -> value.clear()
                    else -> if (field.name == "instance") field.set(null, null)
                }
            }
        }
        return server ?: CloudBackupServer.start(0).also {
            server = it
            System.setProperty("ixmezo.cloudBackupUrl", it.url())
        }
    }

    /** Applies pending state writes (Compose's global snapshot watcher lives in the first test only), then runs the main looper. */
    fun idle(seconds: Long = 1) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    fun root(activity: Activity): ViewRootForTest = findRoot(activity.window.decorView)!!

    /** The activity's Compose root and those of the dialogs it shows, laid out (tabs need that here). */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun roots(activity: Activity): List<ViewRootForTest> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull { findRoot(it) }.onEach { it.measureAndLayoutForTest() }

    private fun findRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun all(activity: Activity) = roots(activity).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    private fun merged(activity: Activity) = roots(activity).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    /** Every text the screen shows, in tree order. */
    fun texts(activity: Activity): List<String> = all(activity).map { text(it) }.filter { it.isNotEmpty() }

    /** Clicks the nearest clickable node that shows [label] (itself or an ancestor). */
    fun click(activity: Activity, label: String) {
        val clickable = merged(activity).filter { SemanticsActions.OnClick in it.config }
        val node = clickable.firstOrNull { text(it) == label } ?: clickable.firstOrNull { label in text(it) }
            ?: error("no clickable '$label' in ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the editable text field whose label (merged text) shows [label]. */
    fun type(activity: Activity, label: String, value: String) {
        val field = merged(activity)
            .first { SemanticsActions.SetText in it.config && label in text(it) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Types [value] into the [index]-th editable text field of the screen. */
    fun type(activity: Activity, index: Int, value: String) {
        val fields = all(activity).filter { SemanticsActions.SetText in it.config }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** An SMS_RECEIVED broadcast carrying one real SMS-DELIVER PDU (UCS-2 text) from [from]. */
    fun smsReceived(from: String, text: String): Intent {
        val digits = from.filter { it.isDigit() }
        val address = (if (digits.length % 2 == 1) digits + "F" else digits)
            .chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        val body = text.toByteArray(Charsets.UTF_16BE)
        val pdu = byteArrayOf(0x00, 0x04, digits.length.toByte(), (if (from.startsWith("+")) 0x91 else 0x81).toByte()) +
            address.toByteArray() + byteArrayOf(0x00, 0x08) +
            byteArrayOf(0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00) + byteArrayOf(body.size.toByte()) + body
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu))
            .putExtra("format", "3gpp")
    }

    /** Waits (main looper and background threads) until [done] holds or [seconds] pass. */
    fun await(seconds: Int = 10, done: () -> Boolean): Boolean {
        repeat(seconds * 20) {
            idle(0)
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
