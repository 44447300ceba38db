package com.rallatec.lnmanager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.*
import com.rallatec.lnmanager.advancedPages.AboutActivity
import com.rallatec.lnmanager.advancedPages.HelpActivity
import com.rallatec.lnmanager.installingUtilities.MulticastingObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.*
import java.lang.ref.WeakReference

/** The device list (job 2) and its drawer: About (5), Help (6), Report (4); the setup-guide link. */
@RunWith(RobolectricTestRunner::class)
class DeviceListJobTest {
    private var lan: LanDiscovery? = null
    /**
     * Set only by the test that needs a second device.
     */
    private var office: AmberDevice? = null

    @Before
    fun setUp() = grantLocation()

    @After
    fun tearDown() {
        lan?.stop()
        office?.stop()
        StandIns.stop()
    }

    /**
     * A refresh starts a new search, and the wait lets it finish before the list is read.
     */
    private fun refresh(list: AmberListActivity) {
        list.findViewById<View>(R.id.image_amber_list_refresh_icon).performClick()
        waitForSearchEnd()
    }

    @Test
    fun listShowsEachDeviceOnTheLanAndRefreshFollowsThem() {
        val home = StandIns.start()
        office = AmberDevice("127.0.0.6", DeviceSettings(name = "MyAmberOffice", serialNumber = "AM12000002",
            macAddress = "00:11:32:aa:bb:dd"), StandIns.router, StandIns.cloud).apply { start() }
        lan = announce(home, office!!)
        val list = searchedDeviceList(lan!!)
        assertEquals(listOf("MyAmberHome", "MyAmberOffice"), listedNames(list))
        val rows = list.findViewById<ListView>(R.id.amber_list)
        // Each row shows the router address of its device.
        assertTrue(rows.adapter.getView(0, null, rows).findViewById<TextView>(R.id.ip_router).text.contains(StandIns.ROUTER))

        lan!!.stop() // the devices leave the LAN
        refresh(list)
        // With nothing announced, the refresh shows the not-found layout and hides the list block.
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.not_found_layout).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.amber_list_block).visibility)

        lan = announce(home).start() // one comes back
        refresh(list)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.amber_list_block).visibility)
        assertEquals(listOf("MyAmberHome"), listedNames(list))
    }

    @Test
    fun theListOpenedByTheFirstSearchStillShowsTheDeviceWhenTheScreenTurns() {
        val home = StandIns.start()
        lan = announce(home).start()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // The list is built from the intent that the welcome page starts after its first search.
        val list = Robolectric.buildActivity(AmberListActivity::class.java, waitForStarted(welcome, 30)).setup()
        assertEquals(listOf("MyAmberHome"), listedNames(list.get()))

        lan!!.stop() // the LAN answers the turned screen's search once it is drawn
        list.recreate()
        lan = announce(home).start()
        waitForSearchEnd()
        // The not-found layout stays hidden after the turn, and the device from the first search
        // is still listed.
        assertEquals(View.GONE, list.get().findViewById<View>(R.id.not_found_layout).visibility)
        assertEquals(listOf("MyAmberHome"), listedNames(list.get()))
    }

    @Test
    fun aDeviceAnnouncingAKeyWithoutValueIsListed() {
        val home = StandIns.start()
        // The announcement carries all the device's usual keys plus "encrypted" with no value.
        lan = LanDiscovery().announce("MyAmberHome", home.address, home.txtRecord() + ("encrypted" to null))
        assertEquals(listOf("MyAmberHome"), listedNames(searchedDeviceList(lan!!)))
    }

    @Test
    fun aSearchWhoseScreenIsAlreadyGoneFindsNothing() {
        // The context reference is empty, so the search has no screen and must leave amberList
        // empty.
        MulticastingObject(WeakReference<Context>(null), 1)
        assertTrue(MulticastingObject.amberList.isEmpty())
    }

    @Test
    fun drawerOpensAboutHelpAndReportAndTheGuideLinkOpensTheSetupGuide() {
        freshLogging()
        // A message is logged into a fresh log so the report's attachment can be checked for it.
        debugMsg("something to report")
        MulticastingObject.amberList.clear() // the list as the app opens it after a search that found nothing
        val list = Robolectric.buildActivity(AmberListActivity::class.java,
            Intent().putExtra("Is First Time Run Amber Finder", true)).setup().get()
        list.findViewById<View>(R.id.image_amber_list_menu_icon).performClick()
        list.findViewById<View>(R.id.item_about).performClick()
        val about = open<AboutActivity>(shadowOf(list).nextStartedActivity).get()
        // The About page shows the app version.
        assertEquals("App version 1.0.0", about.findViewById<TextView>(R.id.apk_version).text.toString())
        list.findViewById<View>(R.id.item_help).performClick()
        assertEquals(HelpActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        list.findViewById<View>(R.id.item_report).performClick()
        val chooser = shadowOf(list).nextStartedActivity
        // Report opens a chooser that wraps the mail intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(GeneralFunctionsVariables.REPORT_MAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        // The log is attached as a content URI from the app's file provider, and reading it back
        // must show the logged message.
        val log = mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.first()
        assertEquals("com.rallatec.lnmanager.fileprovider", log.authority)
        assertTrue(list.contentResolver.openInputStream(log)!!.reader().readText().contains("something to report"))

        list.findViewById<View>(R.id.check_guide).performClick()
        assertEquals(SetupGuideActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // Opening the setup guide also closes the list.
        assertTrue(list.isFinishing)
    }
}
