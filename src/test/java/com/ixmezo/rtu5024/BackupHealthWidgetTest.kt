/*
 * Drives the app's screens under Robolectric to check, end to end, the health check and SIM
 * balance, local backup, cloud backup and the home-screen widget. Each test launches MainActivity
 * and clicks through TestHost. Dialogs are filled through Compose semantics actions, and job
 * services are run by hand. The test then inspects notifications, sent SMS, stores, databases and
 * the stub backup server. setUp installs the stubs, frees Compose's dispatcher and seeds the
 * default gate with a name, relay credentials and finished onboarding. Both backup tests simulate
 * a new phone with freshInstall, which wipes local state but leaves the server's backups in place.
 */
package com.ixmezo.rtu5024

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import com.ixmezo.rtu5024.backup.*
import com.ixmezo.rtu5024.csv.CsvSyncStore
import com.ixmezo.rtu5024.data.*
import com.ixmezo.rtu5024.health.HealthCheck
import com.ixmezo.rtu5024.health.HealthCheckJobService
import com.ixmezo.rtu5024.widget.GateWidgetProvider
import com.ixmezo.stubs.CloudBackupServer
import java.io.File
import java.time.LocalDate
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJobService

/** Jobs 13-16: health check and SIM balance, local backup, cloud backup, home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class BackupHealthWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The stub cloud server; the cloud test reads the stored backup bytes straight from it.
     */
    private lateinit var server: CloudBackupServer
    private val phone = "+436641111111"
    private val password = "geheim123"

    @Before
    fun setUp() {
        server = TestHost.installStubs()
        // Must run before the first launch, or recomposition can stay blocked by a dispatch left
        // over from an earlier test.
        unblockComposeDispatcher()
        shadowOf(app).grantPermissions(SEND_SMS, RECEIVE_SMS, POST_NOTIFICATIONS, CALL_PHONE)
        // The relay number set here is the probe's destination, the widget's call target and the
        // restored number checked later; code 1234 is the prefix of the expected probe text.
        RelayCredentialsStore.get(app, DEFAULT_GATE).save(phone, "1234")
        // This name is what the widget title and the cloud payload checks look for.
        GateRegistry.get(app).rename(DEFAULT_GATE, "Hof")
        OnboardingStore.markDone(app)
    }

    @Test
    fun healthCheckProbesOnceAndAlertsOnce() = runBlocking {
        val activity = launch().get()
        // Choosing the daily option must store a 24-hour interval and schedule the health job.
        click(activity, s(R.string.health_daily))
        val store = GateSettingsStore.get(app, DEFAULT_GATE)
        assertEquals(24, store.settings.value.healthIntervalHours)
        assertTrue(pending(HealthCheckJobService::class.java))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        fun titles() = shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet()
        fun sms() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        // Time is moved by shifting the stored timestamps back, not by advancing the clock;
        // healthRefAt stays 0 until a probe has gone out, so only a real probe reference is
        // shifted.
        fun minutesAgo(m: Long) = store.update {
            it.copy(lastProbeAt = it.lastProbeAt - m * 60_000L, healthRefAt = if (it.healthRefAt > 0) it.healthRefAt - m * 60_000L else 0)
        }
        // Enabled 31 minutes ago and no test SMS sent yet: no probe, no alert, no waiting text.
        minutesAgo(31)
        runJob(HealthCheckJobService::class.java)
        // After 31 minutes nothing has been probed yet: no SMS was sent and no notification was
        // posted.
        assertEquals(listOf(null, emptySet<String>()), listOf(sms(), titles()))
        shows(activity, s(R.string.health_status_ok))
        assertTrue(s(R.string.health_status_waiting) !in TestHost.texts(activity))
        click(activity, s(R.string.balance_edit))
        // The amounts 5 and 0.10 reappear on the card as the estimate 5.00 and, after one reply,
        // as 4.90; the validity date is three days ahead.
        inDialog("5", "0.10", "10", LocalDate.now().plusDays(3).toString(), click = s(R.string.action_save))
        assertTrue(app.getString(R.string.balance_estimated, "5.00") in TestHost.texts(activity))

        // The interval has passed: the probe goes out, the balance and validity alerts come, no health alert yet.
        minutesAgo(24 * 60)
        runJob(HealthCheckJobService::class.java)
        assertEquals(listOf(phone, "1234#CSQ?"), listOf(sms().destinationAddress, sms().parts.joinToString("")))
        // The balance and validity alerts are raised by the probing run, not by the earlier one.
        assertEquals(setOf(s(R.string.balance_alert_title), s(R.string.validity_alert_title)), titles())
        // No reply 31 minutes later: one health alert, and the card shows the missing reply.
        nm.cancelAll()
        minutesAgo(31)
        runJob(HealthCheckJobService::class.java)
        // A second run must not repeat the missing-reply alert: exactly one notification in total.
        runJob(HealthCheckJobService::class.java)
        assertEquals(listOf(setOf(s(R.string.health_alert_title)), 1), listOf(titles(), shadowOf(nm).allNotifications.size))
        shows(activity, s(R.string.health_status_missing))
        // The relay answers: the card shows it, and the reply's cost comes off the balance.
        app.sendBroadcast(TestHost.smsReceived(phone, "GSM Signal Value: 20"))
        shows(activity, s(R.string.health_status_ok))
        // 5.00 less one reply at 0.10 = 4.90.
        assertTrue(app.getString(R.string.balance_estimated, "4.90") in TestHost.texts(activity))
        // A further run neither probes nor alerts again.
        nm.cancelAll()
        runJob(HealthCheckJobService::class.java)
        assertEquals(emptySet<String>(), titles())
        val log = AppDatabase.getInstance(app, DEFAULT_GATE).smsLogDao().observeRecent().first()
        // Exactly one probe entry in the log shows that the last run did not probe again.
        assertEquals(1, log.count { it.label == HealthCheck.LOG_LABEL && it.text == "1234#CSQ?" })
    }

    @Test
    fun localBackupExportsAndImportsOnFreshInstall() = runBlocking {
        // A second gate with its own credentials; the import must restore both gates.
        val garage = GateRegistry.get(app).add("Garage")
        RelayCredentialsStore.get(app, garage.id).save("+436642222222", "5678")
        GateSettingsStore.get(app, DEFAULT_GATE).update { it.copy(openMethod = OpenMethod.SMS) }
        val expires = System.currentTimeMillis() + 86_400_000L
        db().authorizedNumberDao().upsert(AuthorizedNumber(5, "Anna", "+436605555555", ValueSource.APP, 1L))
        db().relayStateDao().upsert(RelayStateEntity(callerMode = CallerMode.ALLE, relayTimeSeconds = 2.5))
        db().temporaryAccessDao().upsert(TemporaryAccess(12, "+436606666666", "1", expires, "t"))
        // The CSV sync is enabled before export; after import its URL and range are back, but it
        // is disabled.
        CsvSyncStore.get(app, DEFAULT_GATE).enable("https://example.org/a.csv", 10, 20, "Europe/Vienna", "1")

        val first = launch()
        click(first.get(), s(R.string.nav_device))
        click(first.get(), s(R.string.backup_export))
        inDialog(password, click = s(R.string.backup_password_ok))
        // This file answers the create-document picker, and later the open-document picker.
        val file = File(app.cacheDir, "backup.ixmezo")
        answerPicker(first.get(), Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        shows(first.get(), s(R.string.backup_export_done))
        // The file is read as ISO_8859_1, so every byte maps to one char; it must start with the
        // TSB1 header, and the gate name must not appear in it as plain text.
        assertTrue(String(file.readBytes(), Charsets.ISO_8859_1).let { it.startsWith("TSB1") && "Garage" !in it })

        // The first activity is destroyed before the wipe, so nothing of it stays in use while the
        // databases are deleted.
        first.pause().stop().destroy()
        freshInstall()
        val second = launch().get()
        click(second, s(R.string.backup_import))
        answerPicker(second, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        inDialog(password, click = s(R.string.backup_password_ok))
        // The message reports 2 gates imported and 0 skipped.
        shows(second, app.getString(R.string.backup_import_done, 2, 0))

        val gates = GateRegistry.get(app).gates.value
        assertEquals(listOf("Hof", "Garage"), gates.map { it.name })
        assertEquals("5678", RelayCredentialsStore.get(app, gates[1].id).credentials.value.password)
        assertEquals(OpenMethod.SMS, GateSettingsStore.get(app, DEFAULT_GATE).settings.value.openMethod)
        assertEquals("Anna", db().authorizedNumberDao().getByPosition(5)?.name)
        assertEquals(listOf(CallerMode.ALLE, 2.5), db().relayStateDao().getState()!!.let { listOf(it.callerMode, it.relayTimeSeconds) })
        // The temporary grant comes back scheduled, with an alarm at its expiry, although
        // freshInstall cancelled all alarms.
        assertEquals("SCHEDULED", db().temporaryAccessDao().get(12)?.status)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any { it.triggerAtTime == expires })
        val csv = CsvSyncStore.get(app, DEFAULT_GATE).config.value
        assertEquals(listOf("https://example.org/a.csv", 10, 20, false), listOf(csv.url, csv.first, csv.last, csv.enabled))
    }

    @Test
    fun cloudBackupEnableBackupRestoreDisable() {
        val first = launch()
        val a = first.get()
        click(a, s(R.string.nav_device))
        click(a, s(R.string.cloud_enable))
        // Both text fields of the enable dialog receive the same password.
        inDialog(password, password, click = s(R.string.cloud_enable))
        shows(a, s(R.string.cloud_enabled))
        val id = cloudId()!!
        // Decrypts the server's current copy with the password, so the checks run on the plaintext
        // JSON.
        fun stored() = String(BackupCodec.decrypt(server.backupOf(id)!!, password.toCharArray()))
        assertTrue("\"Hof\"" in stored() && TestHost.texts(a).any { CloudBackupProtocol.formatId(id) in it })
        assertTrue(pending(CloudBackupJobService::class.java))

        GateRegistry.get(app).rename(DEFAULT_GATE, "Hoftor")
        click(a, s(R.string.cloud_backup_now))
        shows(a, s(R.string.cloud_backup_done))
        assertTrue("\"Hoftor\"" in stored())
        // The scheduled run uploads only a changed backup.
        val before = server.backupOf(id)
        runJob(CloudBackupJobService::class.java)
        assertArrayEquals(before, server.backupOf(id))
        GateRegistry.get(app).rename(DEFAULT_GATE, "Einfahrt")
        runJob(CloudBackupJobService::class.java)
        assertTrue("\"Einfahrt\"" in stored())

        click(a, s(R.string.cloud_disable))
        // Disabling while keeping the backup clears the local id and cancels the job, but the
        // server copy stays.
        inDialog(click = s(R.string.cloud_disable_keep))
        assertTrue(TestHost.await { cloudId() == null })
        assertTrue(server.backupOf(id) != null && !pending(CloudBackupJobService::class.java))

        first.pause().stop().destroy()
        freshInstall()
        val b = launch().get()
        click(b, s(R.string.cloud_restore))
        // The raw id in lowercase with a wrong password must end in the wrong-credentials message.
        inDialog(id.lowercase(), "falsch123", click = s(R.string.cloud_restore))
        shows(b, s(R.string.cloud_wrong_credentials))
        click(b, s(R.string.cloud_restore))
        // The formatted id with the right password restores the last uploaded state, including the
        // name given just before disabling.
        inDialog(CloudBackupProtocol.formatId(id), password, click = s(R.string.cloud_restore))
        shows(b, s(R.string.cloud_restored))
        assertEquals("Einfahrt" to phone, GateRegistry.get(app).get(DEFAULT_GATE)!!.name to RelayCredentialsStore.get(app, DEFAULT_GATE).credentials.value.phoneNumber)
        // The restore turns cloud backup on again, with the same id and a scheduled job.
        assertTrue(cloudId() == id && pending(CloudBackupJobService::class.java))

        click(b, s(R.string.cloud_disable))
        // Disabling with delete must remove the server copy as well as the local id.
        inDialog(click = s(R.string.cloud_disable_delete))
        assertTrue(TestHost.await { server.backupOf(id) == null && cloudId() == null })
    }

    @Test
    fun widgetShowsGateAndTapCallsIt() {
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, GateWidgetProvider::class.java)
        // Binding id 7 and sending the update broadcast reaches onUpdate as a launcher's request
        // would.
        shadowOf(manager).bindAppWidgetId(7, provider)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)),
        )
        TestHost.idle()
        val view = shadowOf(manager).getViewFor(7)
        fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        // The title is the gate name; the subtitle is the default open method, calling.
        assertEquals(listOf("Hof", s(R.string.open_by_call)), listOf(text(R.id.widget_title), text(R.id.widget_subtitle)))
        // The click fires the widget's tap broadcast, and the gate is opened on a background
        // coroutine, so the call activity is awaited.
        view.findViewById<View>(R.id.widget_root)!!.performClick()
        assertTrue(TestHost.await { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CALL })
        // The call goes to the relay number stored in setUp.
        assertEquals(phone, shadowOf(app).nextStartedActivity.data!!.schemeSpecificPart)
    }

    private fun s(id: Int) = app.getString(id)

    /**
     * Waits until the text is among the activity's texts; on failure the missing text is the
     * assertion message.
     */
    private fun shows(activity: Activity, text: String) = assertTrue(text, TestHost.await { text in TestHost.texts(activity) })

    private fun db() = AppDatabase.getInstance(app, DEFAULT_GATE)

    private fun cloudId() = CloudBackup.init(app).value.customerId

    /**
     * setup runs the activity to resumed, and idling afterwards lets the first composition and
     * pending work finish.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { TestHost.idle() }

    /** The second idle applies the state written while the first one ran. */
    private fun click(activity: Activity, label: String) {
        TestHost.click(activity, label)
        TestHost.idle()
    }

    /**
     * Matches pending jobs by the class name of their service.
     */
    private fun pending(service: Class<*>) =
        app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.service.className == service.name }

    /** Starts [type] as JobScheduler would and waits until it reports the job finished without retry. */
    private fun runJob(type: Class<out JobService>) {
        val service = Robolectric.buildService(type).create().get()
        // JobParameters is built through its longest declared constructor, called reflectively
        // with 0 for ints, false for other primitives and null for objects.
        val init = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val args = init.parameterTypes.map { if (it == Int::class.javaPrimitiveType) 0 else if (it.isPrimitive) false else null }
        // onStartJob must return true, meaning the job finishes asynchronously.
        assertTrue(service.onStartJob(init.newInstance(*args.toTypedArray()) as JobParameters))
        val shadow = Shadow.extract<ShadowJobService>(service)
        // The job must report finished and must not ask to be rescheduled.
        assertTrue(TestHost.await { shadow.isJobFinished } && !shadow.isRescheduleNeeded)
    }

    /** Answers the document picker the screen started with [action] with the file [uri]. */
    private fun answerPicker(activity: Activity, action: String, uri: Uri) {
        val started = shadowOf(activity)
        // Takes started-for-result intents until one has the action; the intents taken before it
        // are discarded, and first throws if none matches.
        val request = generateSequence { started.nextStartedActivityForResult }.first { it.intent.action == action }
        started.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        TestHost.idle()
    }

    /** Types [values] into the text fields of the open dialog, then clicks its button showing [click]. */
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun inDialog(vararg values: String, click: String) {
        // Depth-first search of the dialog's view tree for the Compose root.
        fun find(v: View): ViewRootForTest? =
            v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Measuring and laying out first makes the semantics reflect the latest state; the owner
        // is fetched again after typing.
        fun owner() = find(ShadowDialog.getLatestDialog().window!!.decorView)!!.also { it.measureAndLayoutForTest() }.semanticsOwner
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Text fields are the nodes with SetText, in tree order, and values map to them by index,
        // so more values than fields throws.
        val fields = all(owner().unmergedRootSemanticsNode).filter { SemanticsActions.SetText in it.config }
        values.forEachIndexed { i, v ->
            fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(v))
            TestHost.idle()
        }
        // The button is searched in the merged tree, where a button's label merges into its
        // clickable node; the fields above come from the unmerged tree.
        all(owner().rootSemanticsNode).first { n ->
            SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { click in it.text }
        }.config[SemanticsActions.OnClick].action!!.invoke()
        TestHost.idle()
    }

    /**
     * Compose's main-thread dispatcher outlives each test; a dispatch pending when the last test's looper
     * was cleared leaves it flagged as scheduled for good (no recomposition). Clears the flags, posts anew.
     */
    private fun unblockComposeDispatcher() {
        // Reflection reaches the private scheduling flags of the shared main dispatcher.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(main, false)
        }
        // An empty task makes the dispatcher schedule a fresh dispatch now that the flags are
        // clear.
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Wipes the app's files, timers and caches, as on a new phone (the server keeps its backups). */
    private fun freshInstall() {
        // Databases still open through AppDatabase are closed first, so that the delete below
        // succeeds.
        GateRegistry.get(app).gates.value.forEach { AppDatabase.forget(it.id)?.close() }
        app.databaseList().filter { it.endsWith(".db") }.forEach { app.deleteDatabase(it) }
        File(app.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach { app.deleteSharedPreferences(it.nameWithoutExtension) }
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        // Each alarm with an operation is cancelled through AlarmManager.
        shadowOf(alarms).scheduledAlarms.forEach { it.operation?.let(alarms::cancel) }
        // The static prefs fields of CloudBackup are reset, so the next access does not reuse
        // state from before the wipe.
        for (name in listOf("prefs", "prefsOwner")) {
            CloudBackup::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // The restore that follows still finds the backup uploaded before the wipe.
        TestHost.installStubs()
        OnboardingStore.markDone(app)
    }
}
