package com.rallatec.lnmanager

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.*
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.FragmentIndex
import com.rallatec.lnmanager.installingPages.DownloadServerErrorFragment
import com.rallatec.lnmanager.installingPages.InstallAmberOsFragment
import com.rallatec.lnmanager.installingPages.InstallationFailFragment
import com.rallatec.lnmanager.installingPages.NoDownloadServerFragment
import com.rallatec.lnmanager.installingPages.WaitAndPromoteFragment
import com.rallatec.lnmanager.installingUtilities.CompareBuildInVersionAndServerImageAsyncTask
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.*
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/** Choosing the OS image and installing it (job 9); the no-download-server and installation-fail pages (10). */
@RunWith(RobolectricTestRunner::class)
class InstallJobTest {
    /**
     * A baseline for a new device; cases copy it and change one field.
     */
    private val fresh = DeviceSettings.newDevice()

    @Before
    fun setUp() = grantLocation()

    @After
    fun tearDown() = StandIns.stop()

    /** Agrees to the licence (shown for a new device) and waits for the image choice. */
    private fun imageChoice(device: DeviceSettings): FragmentActivity {
        StandIns.start(device)
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        val page = installPage(FragmentIndex.LICENSE_AGREEMENT)
        page.findViewById<View>(R.id.agree).performClick()
        // The dialog check is true only when a latest dialog exists and is hidden, so the wait
        // also needs a dialog to have come and gone.
        waitFor("the image choice") { page.page is InstallAmberOsFragment && ShadowDialog.getLatestDialog()?.isShowing == false }
        return page
    }

    private fun advancedSettingsAfter(page: FragmentActivity): Intent {
        // This allows a longer wait than the default, for the whole install.
        val next = waitForStarted(page, 60)
        assertEquals(AdvancedSettingsActivity::class.java.name, next.component!!.className)
        // The default is false, so the extra must be set explicitly.
        assertTrue(next.getBooleanExtra("Is Auto Login After Installation", false))
        assertEquals("initialized", StandIns.device!!.initStatus)
        return next
    }

    @Test
    fun installsTheLatestImageThenOpensAdvancedSettingsWithAutoLogin() {
        val page = imageChoice(fresh)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.update_option_block).visibility)
        page.findViewById<View>(R.id.radiobutton_install_latest).performClick()
        page.findViewById<View>(R.id.next).performClick()
        // The installing percent must reach 50% before the install ends.
        waitFor("progress") { page.findViewById<TextView>(R.id.firmware_installing_percent).text.toString() == "50%" }
        advancedSettingsAfter(page)
        // Installing the latest image leaves the device on the server's 1.23.0.
        assertEquals("1.23.0", StandIns.device!!.firmware)
    }

    @Test
    fun installMonitorFollowsAnInstallAlreadyRunning() {
        StandIns.start(fresh.copy(initStatus = "initializing"))
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        // The device is already initializing, and the image download page opens to monitor that
        // install.
        val page = installPage(FragmentIndex.IMAGE_DOWNLOAD, "true")
        // Another page over it, then Back: the monitor is shown again and goes on.
        page.supportFragmentManager.beginTransaction().replace(R.id.container, Fragment()).addToBackStack(null).commit()
        page.supportFragmentManager.executePendingTransactions()
        page.onBackPressed()
        assertTrue(page.page is WaitAndPromoteFragment)
        advancedSettingsAfter(page)
    }

    @Test
    fun imageChoiceOffersTheServerImageOnlyWhenNewerThanTheBuiltIn() {
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        // Runs the comparison for one server and built-in version pair and returns "showOption
        // fileName preloadKeyword".
        fun choice(server: String, preload: String, available: Boolean = true, suffix: String = "-1"): String {
            StandIns.start(DeviceSettings(serverImageVersion = server, serverImageSuffix = suffix, preloadVersion = preload, preloadAvailable = available))
            var result = ""
            CompareBuildInVersionAndServerImageAsyncTask(WeakReference<Context>(RuntimeEnvironment.getApplication()),
                object : InstallAmberOsFragment.OptionInterface {
                    override fun downloadImage(showOption: Boolean, downloadUrl: String, preloadKeyword: String) {
                        result = "$showOption ${downloadUrl.substringAfterLast('/')} $preloadKeyword"
                    }
                }).executeOnExecutor(Executors.newCachedThreadPool())
            waitFor("the comparison") { result.isNotEmpty() }
            return result
        }
        // Server 1.23.0 is newer than built-in 1.22.0, so the option is shown with the server file
        // and the preload keyword.
        assertEquals("true amber-1.23.0.img preload", choice("1.23.0", "1.22.0"))
        // Versions are compared by number: 2.0.0 beats 1.99.99.
        assertEquals("true amber-2.0.0.img preload", choice("2.0.0", "1.99.99"))
        assertEquals("true amber-2.0.0.img preload", choice("2.0.0", "1.99.99", suffix = "")) // a plain version
        // An equal server version is not offered, and the URL is left empty.
        assertEquals("false  preload", choice("1.23.0", "1.23.0"))
        // 1.3.0 is older than 1.22.0 because 3 < 22 in the second part, although "1.3" sorts after
        // "1.22" as text.
        assertEquals("false  preload", choice("1.3.0", "1.22.0"))
        // With no usable built-in image the option is hidden and the server image is used, with no
        // preload keyword.
        assertEquals("false amber-1.23.0.img ", choice("1.23.0", "1.22.0", available = false))
    }

    @Test
    fun failedDownloadShowsTheDeviceErrorAndRetryRunsTheDetection() {
        val page = imageChoice(fresh)
        // The download server goes away after the choice, so only the download itself fails.
        StandIns.start(fresh.copy(downloadServerReachable = false)) // the download server goes away
        page.findViewById<View>(R.id.next).performClick()
        waitFor("the failure page", 30) { page.page is InstallationFailFragment }
        // The failure page shows the device's error name.
        assertEquals("Installation failed: DownloadServerUnreachable", page.findViewById<TextView>(R.id.error).text.toString())
        page.findViewById<View>(R.id.retry).performClick()
        // Retry reruns the detection, which now finds the download server unreachable and opens
        // its error page.
        waitFor("the detection") { page.page is DownloadServerErrorFragment }
    }

    @Test
    fun noDownloadServerPageGivesUpOrRetries() {
        // Both buttons are checked on a new image choice each.
        for (button in listOf(R.id.cancel, R.id.retry)) {
            val page = imageChoice(fresh.copy(downloadServerReachable = false))
            // The install page starts the router page for a result; the test opens that page
            // itself and hands its result back through receiveResult.
            val request = shadowOf(page).nextStartedActivityForResult.intent
            val router = open<FragmentActivity>(request).get()
            assertTrue(router.page is NoDownloadServerFragment)
            StandIns.start(fresh) // the download server answers again
            router.findViewById<View>(button).performClick()
            shadowOf(page).receiveResult(request, shadowOf(router).resultCode, null)
            // Cancel ends the install page, and Retry returns to the image choice with the update
            // option shown.
            if (button == R.id.cancel) assertTrue(page.isFinishing)
            else waitFor("the image choice") { page.findViewById<View>(R.id.update_option_block).visibility == View.VISIBLE }
        }
    }
}
