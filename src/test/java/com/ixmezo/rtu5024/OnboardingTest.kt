/*
 * Walks MainActivity's first-run wizard from a fresh install along the new-gate path. Each next()
 * press advances one step, and the fields and choices in between are filled through TestHost
 * before the press that reads them. Afterwards the stores are checked directly: onboarding is
 * marked done, the default gate's password, model and number are saved, its name is in
 * GateRegistry, and the tabbed overview is on screen.
 */
package com.ixmezo.rtu5024

import android.Manifest
import com.ixmezo.rtu5024.data.DEFAULT_GATE
import com.ixmezo.rtu5024.data.DeviceModel
import com.ixmezo.rtu5024.data.GateRegistry
import com.ixmezo.rtu5024.data.OnboardingStore
import com.ixmezo.rtu5024.data.RelayCredentialsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: the first-run wizard from the launcher, new-gate path, ends in the tabbed app. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun wizardSavesTheGateAndEndsInTheTabs() {
        TestHost.installStubs()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Defaults to the common Next button; steps whose button says something else pass that
        // label.
        fun next(label: Int = R.string.onboarding_next) = TestHost.click(activity, app.getString(label))
        next() // LANGUAGE
        TestHost.click(activity, app.getString(R.string.onboarding_start_new))
        next() // START
        TestHost.type(activity, 0, "Carport")
        next() // NAME
        TestHost.click(activity, DeviceModel.RTU5034.title)
        next() // DEVICE
        TestHost.type(activity, 0, "+49 170 1234567")
        TestHost.type(activity, 1, "4321")
        next(R.string.onboarding_save_continue) // SIM
        // Polled until the timezone question shows after the SIM step's save.
        assertTrue(TestHost.await { app.getString(R.string.onboarding_timezone_question) in TestHost.texts(activity) })
        next() // TIMEZONE
        TestHost.click(activity, app.getString(R.string.onboarding_permissions_allow))
        // The allow button's request is read back from the shadow's last recorded permission
        // request.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.toString(), asked.containsAll(listOf(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE)))
        next() // PERMISSIONS
        next(R.string.onboarding_detect_skip) // DETECT
        next(R.string.cloud_later) // BACKUP
        assertTrue(TestHost.texts(activity).any { "Carport" in it })
        next(R.string.onboarding_finish) // DONE

        assertTrue(OnboardingStore.isDone(app))
        val credentials = RelayCredentialsStore.get(app, DEFAULT_GATE).credentials.value
        assertEquals("4321", credentials.password)
        assertEquals(DeviceModel.RTU5034, credentials.model)
        // Only the digits are compared, so the check holds however the number is formatted on
        // saving: "+49 170 1234567" keeps the digits 491701234567, which end in 1701234567.
        assertTrue(credentials.phoneNumber.filter(Char::isDigit).endsWith("1701234567"))
        assertEquals("Carport", GateRegistry.get(app).get(DEFAULT_GATE)!!.name)
        assertTrue(TestHost.texts(activity).contains(app.getString(R.string.nav_overview)))
    }
}
