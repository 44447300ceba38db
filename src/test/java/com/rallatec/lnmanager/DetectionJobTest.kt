package com.rallatec.lnmanager

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.*
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.FragmentIndex
import com.rallatec.lnmanager.amberRouterPages.NoInternetFragment
import com.rallatec.lnmanager.installingPages.InternetConnectionFragment
import com.rallatec.lnmanager.installingPages.LicenseAgreementFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.*

/** Tapping a device runs the detection (job 7); the disk and loader check (8); its error pages (10). */
@RunWith(RobolectricTestRunner::class)
class DetectionJobTest {
    // Only the tests that search the LAN set this, so tearDown stops it with a safe call.
    private var lan: LanDiscovery? = null
    // A baseline for a new device; cases copy it and change one field.
    private val fresh = DeviceSettings.newDevice()

    @Before
    fun setUp() = grantLocation()

    @After
    fun tearDown() {
        lan?.stop()
        StandIns.stop()
    }

    // Only the first row is built through the adapter and clicked, and the result is the activity
    // that the tap starts.
    private fun tapRow(list: AmberListActivity): Intent {
        val rows = list.findViewById<ListView>(R.id.amber_list)
        rows.adapter.getView(0, null, rows).performClick()
        return waitForStarted(list)
    }

    /** "<activity> <page> <data>" of a page the detection opens. */
    private val Intent.target get() = component!!.className.substringAfterLast('.') + " " +
        getSerializableExtra("Fragment Index In Activity Bundle") + " " + getStringExtra("Data In Activity Bundle")

    @Test
    fun tappingADeviceOpensThePageItsStateCallsFor() {
        lan = announce(StandIns.start(fresh))
        val list = searchedDeviceList(lan!!)
        fun tap(device: DeviceSettings) = StandIns.start(device).let { tapRow(list) }
        // A device in the default settings opens advanced settings, and the data flag follows
        // volumeEncrypted: false here, true on the next line.
        assertEquals("AdvancedSettingsActivity null false", tap(DeviceSettings()).target)
        assertEquals("AdvancedSettingsActivity null true", tap(DeviceSettings(volumeEncrypted = true)).target)
        assertEquals("InstallingImageActivity IMAGE_DOWNLOAD true", tap(fresh.copy(initStatus = "initializing")).target)
        assertEquals("InstallingImageActivity CONNECT_TO_DOWNLOAD_SERVER_FAIL true", tap(fresh.copy(downloadServerReachable = false)).target)
        val noInternet = tap(fresh.copy(internet = false))
        assertEquals("AmberRouterActivity null null", noInternet.target)
        // The router activity is started with no page index, yet it still shows the no-internet
        // page.
        assertTrue(open<FragmentActivity>(noInternet).get().page is NoInternetFragment)
        val certificate = tap(fresh.copy(serverCertValid = false))
        assertEquals("InstallingImageActivity CERTIFICATE_ERROR false", certificate.target)

        // Its retry sets the device's clock; then the detection finds all good.
        val page = open<FragmentActivity>(certificate).get()
        assertEquals(page.getString(R.string.ambermanager_certificate_error_os_install),
            page.findViewById<TextView>(R.id.description).text.toString())
        page.findViewById<Button>(R.id.retry_or_reconnect).performClick()
        // The retry ends the certificate page, and a new tap then finds the device good.
        waitFor("the page to close") { page.isFinishing }
        assertTrue(open<FragmentActivity>(tapRow(list)).get().page is InternetConnectionFragment)
        // A successful detection records the device address as the connected one.
        assertEquals(StandIns.DEVICE, GeneralFunctionsVariables.connectedAmberIp)
    }

    @Test
    fun tappingADeviceEndsTheSessionOnThePreviousDevice() {
        StandIns.start(fresh)
        // The token is read right after login so that it belongs to the old device's session.
        loginAsAdmin() // the session on the device used before
        val token = GeneralFunctionsVariables.authCode
        val other = AmberDevice("127.0.0.42", fresh).apply { start() }
        try {
            lan = announce(other)
            tapRow(searchedDeviceList(lan!!))
            // The old token is retried against the first device until the request is no longer
            // valid.
            waitFor("the old session to end") {
                !NetworkRequestFunctions.isResponseValid(NetworkRequestFunctions.sendRequest("http://${StandIns.DEVICE}:80/api/user/get_user_list_detail",
                    JSONObject(), "POST", JSONObject().put("authorization_code", token), 5000))
            }
        } finally {
            // The extra device is stopped here because tearDown does not know about it.
            other.stop()
        }
    }

    @Test
    fun diskCheckOpensThePageTheDisksCallFor() {
        // The install pages talk to the connected address, so it is set before any page opens.
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        fun check(device: DeviceSettings) = installPage(FragmentIndex.INTERNET_CONNECTION).also { page ->
            StandIns.start(device)
            page.findViewById<View>(R.id.continue_to_setup).performClick()
            waitFor("the disk check") { page.page !is InternetConnectionFragment || page.isFinishing }
        }
        fun FragmentActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
        val name = { device: DeviceSettings -> check(device).page!!.javaClass.simpleName }
        // One setting per case picks the page: defaults give the reset trigger, a device that
        // stays in the loader shows the overwrite block, no OS opens the licence, an unknown
        // second disk shows fresh install, and init reason 1002 offers reboot or reload.
        assertEquals("ResetTriggerFragment", name(DeviceSettings()))
        assertTrue(check(DeviceSettings(stayInLoader = true)).shows(R.id.overwrite_or_boot_os_block))
        assertEquals("LicenseAgreementFragment", name(DeviceSettings(osInstalled = false)))
        assertTrue(check(fresh.copy(disk2 = "Unknown")).shows(R.id.fresh_install_block))
        assertEquals("RebootOrReloadFragment", name(fresh.copy(initReason = 1002)))
        val broken = check(fresh.copy(disk2 = "Broken")).findViewById<ListView>(R.id.disk_list)
        // Each disk row reads "name: state", in disk order.
        assertEquals(listOf("disk1: New", "disk2: Broken"), (0 until broken.adapter.count).map {
            broken.adapter.getView(it, null, broken).findViewById<TextView>(R.id.disk_name).text.toString() })
        val fatal = check(fresh.copy(initReason = 1234))
        // Init reason 1234 has no page of its own, so the activity finishes and starts the fatal
        // error page, which shows the code.
        assertTrue(fatal.isFinishing)
        val codePage = open<FatalErrorStatusActivity>(shadowOf(fatal).nextStartedActivity).get()
        assertEquals("Error code: 1234", codePage.findViewById<TextView>(R.id.error_code).text.toString())

        val licence = check(fresh)
        assertTrue(licence.page is LicenseAgreementFragment)
        // Declining the licence ends the install activity.
        licence.findViewById<View>(R.id.not_agree).performClick()
        assertTrue(licence.isFinishing)
        val noDisk = check(fresh.copy(disk2 = null))
        assertEquals("NoDiskErrorFragment", noDisk.page!!.javaClass.simpleName)
        StandIns.start(fresh) // the second disk is put in
        // Retry runs the detection again and, with both disks present, returns to the internet
        // connection page.
        noDisk.findViewById<View>(R.id.retry).performClick()
        waitFor("the detection") { noDisk.page is InternetConnectionFragment }
    }

    @Test
    fun overwritePageGatesNextWarnsAndBootsTheInstalledOs() {
        // The fresh-install case (data "false") must keep next disabled until the overwrite box is
        // ticked, and its warning's ok then leads to the licence.
        StandIns.start(DeviceSettings(initStatus = "uninitialized", stayInLoader = true))
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        val freshInstall = installPage(FragmentIndex.OVERWRITE_AND_INSTALL, "false")
        val next = freshInstall.findViewById<Button>(R.id.next)
        assertFalse(next.isEnabled)
        freshInstall.findViewById<View>(R.id.overwrite_and_install_checkbox).performClick()
        next.performClick()
        // Next shows a warning first; only its ok moves on.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        waitFor("the licence") { freshInstall.page is LicenseAgreementFragment }

        val existingOs = installPage(FragmentIndex.OVERWRITE_AND_INSTALL, "true") // boot to OS is checked
        existingOs.findViewById<View>(R.id.next).performClick()
        waitFor("the reboot") { existingOs.isFinishing }
        // Booting the installed OS reboots the device exactly once and ends the page.
        assertEquals(1, StandIns.device!!.rebootCount)
    }
}
