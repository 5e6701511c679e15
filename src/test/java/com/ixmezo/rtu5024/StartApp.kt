package com.ixmezo.rtu5024

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host: installs the stand-ins, launches MainActivity (the launcher) on a
 * fresh install and prints what the first screen shows. README: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestHost.installStubs()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        val texts = TestHost.texts(activity)
        println("== first screen ==\n" + texts.joinToString("\n"))
        assertTrue(texts.isNotEmpty())
    }
}
