/*
 * Runs MainActivity's Setup screen on an install with onboarding already done. The first test
 * saves the default gate, then opens the activity for a second gate through the intent extra. It
 * tries to save that gate with the same SIM number in another notation, which must be refused
 * while the first gate's data stays. The second test switches the app language both ways,
 * recreating the activity under matching resource qualifiers, and checks that the branding request
 * starts a mail intent.
 */
package com.ixmezo.rtu5024

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.OnboardingStore
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import com.ixmezo.rtu5024.i18n.appLocale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 3 and 17 from the Setup tab: credentials per gate, gates by intent, language and branding mail. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshInstall() {
        TestHost.installStubs()
        // Marked done so MainActivity opens the tabs rather than the first-run wizard.
        OnboardingStore.markDone(app)
    }

    /**
     * Fields are found by their label, so their order on screen does not matter.
     */
    private fun fillAndSave(activity: MainActivity, name: String, phone: String) {
        TestHost.type(activity, app.getString(R.string.gate_name), name)
        TestHost.type(activity, app.getString(R.string.setup_sim_number), phone)
        TestHost.type(activity, app.getString(R.string.setup_password), "1234")
        TestHost.click(activity, app.getString(R.string.action_save))
    }

    @Test
    fun credentialsPerGateAndTheDuplicateNumberRule() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fillAndSave(activity, "Front", "+49 170 1111111")
        val front = RelayCredentialsStore.get(app, DEFAULT_GATE).credentials
        // Polled because the saved credentials and gate name reach the stores only after the click
        // is processed.
        assertTrue(TestHost.await { front.value.isConfigured() })
        assertTrue(TestHost.await { GateRegistry.get(app).get(DEFAULT_GATE)?.name == "Front" })

        // Job 3: a second gate, selected by the launcher intent's extra, keeps its own data.
        val carport = GateRegistry.get(app).add("Carport")
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_GATE, carport.id)
        val second = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Launching with the extra makes the new gate the active one.
        assertEquals(carport.id, GateRegistry.get(app).active.value)
        assertFalse(RelayCredentialsStore.get(app, carport.id).credentials.value.isConfigured())
        // Waiting for the delete-gate button makes sure the second gate's setup form is on screen
        // before typing.
        assertTrue(TestHost.await { app.getString(R.string.gate_delete) in TestHost.texts(second) })
        // This is the front gate's number written with 00 and spaces; the test expects it to count
        // as already in use.
        fillAndSave(second, "Carport", "0049 170 1111111")
        assertTrue(TestHost.texts(second).toString(), TestHost.await { app.getString(R.string.gate_number_in_use) in TestHost.texts(second) })
        // The refused save leaves the second gate unconfigured and the front gate's number as
        // typed.
        assertFalse(RelayCredentialsStore.get(app, carport.id).credentials.value.isConfigured())
        assertEquals("+49 170 1111111", front.value.phoneNumber)
    }

    @Test
    fun languageAndBrandingMail() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.click(controller.get(), "Deutsch")
        // The choice reaches both AppCompat's application locales and the app's own appLocale.
        assertEquals("de", AppCompatDelegate.getApplicationLocales()[0]?.language)
        assertEquals("de", appLocale(app).language)
        // Android applies the app's locale to its configuration and recreates the activity; Robolectric only stores it.
        RuntimeEnvironment.setQualifiers("+de")
        val activity = controller.recreate().get()
        assertTrue(listOf("Relais einrichten", "Übersicht", "Speichern").all { it in TestHost.texts(activity) })
        TestHost.click(activity, "English")
        assertEquals("en", AppCompatDelegate.getApplicationLocales()[0]?.language)
        RuntimeEnvironment.setQualifiers("+en")
        // Recreated in place; controller.get() below returns the new activity.
        controller.recreate()
        assertTrue(listOf("Set up your relay", "Overview", "Save").all { it in TestHost.texts(controller.get()) })

        TestHost.click(controller.get(), app.getString(R.string.brand_request))
        // nextStartedActivity takes the intent the branding button started.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail?.action)
        assertTrue(mail.data.toString().startsWith("mailto:"))
    }
}
