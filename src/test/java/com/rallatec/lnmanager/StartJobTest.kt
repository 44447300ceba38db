package com.rallatec.lnmanager

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.LanDiscovery
import stubs.StandIns
import java.util.concurrent.TimeUnit

/**
 * The start job as a user runs it: splash, Intro's setup button, the LAN search, then the device
 * list (or the setup guide when nothing answers). It prints each screen reached and the list's rows,
 * so it also serves as the app's start command (README).
 */
@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    /**
     * Null until a test announces a device. It is kept in a field so tearDown can stop it even
     * when an assertion fails first.
     */
    private var lan: LanDiscovery? = null

    @After
    fun tearDown() {
        lan?.stop()
        StandIns.stop()
    }

    private fun walkFromLauncher(): Activity {
        var screen: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        println("screen: ${screen.javaClass.simpleName}")
        // Advances the main looper's clock by three seconds so the splash's delayed start of the
        // next screen runs; waitForStarted then picks up that intent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        screen = open<Activity>(waitForStarted(screen)).get()
        println("screen: ${screen.javaClass.simpleName}")
        screen.findViewById<Button>(R.id.button_intro_setup).performClick()
        screen = open<Activity>(waitForStarted(screen)).get()
        println("screen: ${screen.javaClass.simpleName} (searching the LAN)")
        // The search screen is given up to 30 seconds, not the default 20, to start its successor.
        screen = open<Activity>(waitForStarted(screen, 30)).get()
        println("screen: ${screen.javaClass.simpleName}")
        return screen
    }

    @Test
    fun startFindsTheDeviceAndListsIt() {
        val device = StandIns.start()
        val txt = device.txtRecord()
        lan = announce(device).start()

        val list = walkFromLauncher()
        assertEquals(AmberListActivity::class.java, list.javaClass)
        val rows = list.findViewById<ListView>(R.id.amber_list)
        // The row arrives from the search after the list has opened, so its count is polled rather
        // than read once.
        waitFor("the device row") { rows.adapter.count == 1 }
        val row = rows.adapter.getView(0, null, rows)
        val texts = listOf(R.id.name, R.id.mac_address, R.id.version, R.id.ip_address, R.id.ip_router)
            .map { row.findViewById<TextView>(it).text.toString() }
        println("device list row: $texts")
        assertEquals(txt["hostname"], texts[0])
        // Index i + 1 skips the name, which is checked exactly above. The other fields are only
        // checked to contain their value, so extra text around it is allowed.
        listOf(txt["macaddr"]!!, txt["version"]!!, StandIns.DEVICE, StandIns.ROUTER).forEachIndexed { i, value ->
            assert(texts[i + 1].contains(value)) { "row field ${i + 1} '${texts[i + 1]}' lacks '$value'" }
        }
    }

    @Test
    fun startWithNoDeviceOpensTheSetupGuide() {
        StandIns.start()
        assertEquals(SetupGuideActivity::class.java, walkFromLauncher().javaClass)
    }
}
