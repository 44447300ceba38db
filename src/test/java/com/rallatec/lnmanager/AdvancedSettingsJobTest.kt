/*
 * Robolectric tests that drive AdvancedSettingsActivity against a device from StandIns, configured
 * with DeviceSettings. The helpers open the activity with the statics and extras the detection
 * would set, type the password into the storage login page, and wait until the dashboard or
 * another page appears. The tests check the dashboard values and the pages it opens, a failed
 * login, the auto-login path to the wizard, an encrypted volume, a screen rotation during loading,
 * power off and restart, the drawer items, and the bottom navigation. tearDown stops the device
 * and any LAN announcement after each test.
 */
package com.rallatec.lnmanager

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.rallatec.lnmanager.advancedPages.*
import com.rallatec.lnmanager.amberRouterPages.LoginRouterFragment
import com.rallatec.lnmanager.initialPages.DecryptVolumeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.DeviceEvent
import stubs.DeviceSettings
import stubs.LanDiscovery
import stubs.StandIns

/** Opens advanced settings for [device] as the detection does (with [autoLogin], as the end of an install does). */
internal fun openAdvancedSettings(device: DeviceSettings = DeviceSettings(), autoLogin: Boolean = false): AdvancedSettingsActivity {
    // The device must be answering before the activity is built, because creating the activity
    // already talks to it.
    StandIns.start(device)
    // The activity reads these statics when it is created, so they are set before buildActivity.
    GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
    GeneralFunctionsVariables.connectedAmberName = device.name ?: device.hostname
    AdvancedSettingsActivity.isVolumeEncrypted = device.volumeEncrypted // the detection's get_status "staged"
    // The extra carries the encryption flag as the string "true" or "false".
    val intent = Intent(RuntimeEnvironment.getApplication(), AdvancedSettingsActivity::class.java)
        .putExtra("Data In Activity Bundle", device.volumeEncrypted.toString())
        .apply { if (autoLogin) putExtra("Is Auto Login After Installation", true) }
    // setup() takes the activity through create, start and resume, so its pages are attached when
    // this returns.
    return Robolectric.buildActivity(AdvancedSettingsActivity::class.java, intent).setup().get()
}

/** The page shown inside the system page (the login first). */
internal fun systemPage(asa: AdvancedSettingsActivity) = asa.supportFragmentManager.fragments
    .filterIsInstance<SystemGroupFragment>().single().childFragmentManager.findFragmentById(R.id.layout_system_group_container)

internal fun logInToStorage(asa: AdvancedSettingsActivity, password: String) {
    // The page is looked up again on every access, because the login can replace it with another
    // child page.
    waitFor("the login page") { systemPage(asa)?.view != null }
    systemPage(asa)!!.view!!.findViewById<EditText>(R.id.password_editext).setText(password)
    systemPage(asa)!!.view!!.findViewById<View>(R.id.login).performClick()
}

/** Logs in to [device] and returns the dashboard once its values are shown. */
internal fun openDashboard(device: DeviceSettings = DeviceSettings()): Pair<AdvancedSettingsActivity, SystemTabFragment> {
    val asa = openAdvancedSettings(device)
    logInToStorage(asa, device.adminPassword)
    waitFor("the dashboard") { systemPage(asa) is SystemTabFragment }
    val tab = systemPage(asa) as SystemTabFragment
    // The association text comes from the system info fetch and the notification number from its
    // own task. Waiting until neither still reads "--" ensures that both paths have finished.
    waitFor("its values") { listOf(R.id.system_cloud_association, R.id.system_notification_number).none { textOf(tab.view!!, it) == "--" } }
    return asa to tab
}

/**
 * Throws if the view with that id is missing or is not a TextView.
 */
internal fun textOf(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

/** Waits for the next page [activity] starts (skipping permission requests); returns its class name. */
internal fun startedPage(activity: Activity): String {
    var page: String? = null
    // nextStartedActivity removes the intent it returns, so each call sees only pages started
    // after the previous call.
    waitFor("a page started") { page = shadowOf(activity).nextStartedActivity?.component?.className; page != null }
    return page!!
}

@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsJobTest {
    /**
     * Only drawerItems sets this; in every other test it stays null, so tearDown's safe call skips
     * it.
     */
    private var lan: LanDiscovery? = null

    @After
    fun tearDown() {
        lan?.stop()
        // Stopped after each test, so the next test starts a fresh device.
        StandIns.stop()
    }

    @Test
    fun loginShowsTheDashboardWhichOpensItsPages() {
        val (asa, tab) = openDashboard(DeviceSettings(updateAvailable = true, users = mapOf("bob" to "Bob12345"),
            cloudAdmin = "owner@example.com", cloudAssociated = true, events = listOf(DeviceEvent("UserCreated", mapOf("user" to "bob")))))
        val v = tab.view!!
        // The device was started moments earlier, so only the minutes of the uptime can vary.
        assertTrue(textOf(v, R.id.system_uptime).matches(Regex("0d 0h \\d+m")))
        // The expected texts are listed in the same order as the view ids below; the space reads
        // used / total as showSpace writes it.
        assertEquals(listOf("Level 0", "1.23.0", StandIns.DEVICE, "2", "owner@example.com", "Associated", "5000000000 / 2000000000000", "1"),
            listOf(R.id.system_health, R.id.system_os_version, R.id.system_ip, R.id.system_users, R.id.system_cloud_admin,
                R.id.system_cloud_association, R.id.system_space, R.id.system_notification_number).map { textOf(v, it) })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.system_os_new_version).visibility)
        assertEquals("owner@example.com", AdvancedSettingsActivity.AmberCloudAdmin) // the users page reads it

        // Each click must start its own page; startedPage takes that intent, so the next block is
        // checked on its own.
        mapOf(R.id.system_users_block to UserActivity::class, R.id.system_notification_block to NotificationActivity::class,
            R.id.system_os_version_block to OsVersionActivity::class).forEach { (block, page) ->
            v.findViewById<View>(block).performClick()
            assertEquals(page.java.name, startedPage(asa))
        }
    }

    @Test
    fun wrongPasswordShowsLoginFailed() {
        val asa = openAdvancedSettings()
        logInToStorage(asa, "wrong-password")
        // The failure dialog is found by its message, and its title must say the login failed.
        val dialog = waitForDialog(asa.getString(R.string.ambermanager_all_try_again))
        assertEquals(asa.getString(R.string.ambermanager_dialogt_login_fail), textOf(dialog.window!!.decorView, R.id.title))
        assertTrue(systemPage(asa) is LoginStorageFragment)
        // The page stays on the login, and the button is back to its normal label, ready for
        // another try.
        assertEquals(asa.getString(R.string.ambermanager_all_login), textOf(systemPage(asa)!!.view!!, R.id.login))
    }

    @Test
    fun loginGoesToTheWizardOrTheVolumeUnlockFirst() {
        // Just installed: the password is filled in and sent by itself; the pending SystemInitiated notice opens the wizard.
        var asa = openAdvancedSettings(DeviceSettings.wizardPending(), autoLogin = true)
        // With autoLogin, no password is typed; the wizard starts and the settings activity
        // finishes.
        assertEquals(InitWizardActivity::class.java.name, startedPage(asa))
        assertTrue(asa.isFinishing)

        // With an encrypted volume, the login leads to the unlock page instead of the dashboard.
        asa = openAdvancedSettings(DeviceSettings(volumeEncrypted = true))
        logInToStorage(asa, "admin1234")
        waitFor("the volume unlock page") { systemPage(asa) is DecryptVolumeFragment }
    }

    @Test
    fun loginCanBeRetriedWhenTheWizardNoticesAreNotOne() {
        // Two pending SystemInitiated notices: neither the dashboard nor the wizard opens, only a toast.
        val asa = openAdvancedSettings(DeviceSettings(systemInitiatedPending = true, events = listOf(DeviceEvent("SystemInitiated"))))
        logInToStorage(asa, "admin1234")
        waitFor("the status toast") { ShadowToast.getLatestToast() != null }
        val login = systemPage(asa)!!.view!!.findViewById<TextView>(R.id.login)
        // After the toast, the login button is enabled again with its normal label, so the user
        // can retry.
        assertEquals(true to asa.getString(R.string.ambermanager_all_login), login.isEnabled to login.text.toString())
    }

    @Test
    fun turningThePhoneWhileTheDashboardLoadsClosesItsLoadingDialog() {
        // A delayed health answer keeps the fetch pending, so the loading dialog is still showing
        // when the screen turns.
        val asa = openAdvancedSettings(DeviceSettings(healthDelayMs = 2000))
        logInToStorage(asa, "admin1234")
        waitFor("the dashboard") { systemPage(asa) is SystemTabFragment }
        val tab = systemPage(asa) as SystemTabFragment
        assertTrue(tab.loadingDialog.isShowing)
        // recreate destroys the activity, so the old tab must close its dialog even though the
        // fetch has not answered yet.
        asa.recreate()
        waitFor("the turned screen") { asa.isDestroyed }
        assertFalse(tab.loadingDialog.isShowing)
    }

    @Test
    fun powerOffCancelledThenRestart() {
        val (asa, _) = openDashboard()
        asa.findViewById<View>(R.id.power_off_block).performClick()
        // Cancelling the power-off confirmation only closes the dialog.
        waitForDialog(asa.getString(R.string.ambermanager_storagemain_poweroff_storage_content)).findViewById<View>(R.id.cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        asa.findViewById<View>(R.id.restart).performClick()
        waitForDialog(asa.getString(R.string.ambermanager_storagemain_restart_storage_content)).findViewById<View>(R.id.ok).performClick()
        // Confirming the restart ends the session by finishing the settings activity.
        waitFor("the restart to end the session") { asa.isFinishing }
        // Exactly one reboot reached the device, and it was not powered off.
        assertEquals(1, StandIns.device!!.rebootCount)
        assertFalse(StandIns.device!!.poweredOff)
    }

    @Test
    fun drawerItems() {
        freshLogging()
        grantLocation()
        debugMsg("a line for the report")
        lan = announce(StandIns.start()) // the device stays on the LAN
        val list = Robolectric.buildActivity(AmberListActivity::class.java).setup()
        lan!!.start()
        waitForSearchEnd()
        list.pause().stop() // the device is picked and its settings open on top
        val (asa, tab) = openDashboard()
        tab.view!!.findViewById<View>(R.id.image_system_tab_title_more).performClick() // opens the drawer
        // Clicks the four drawer items in order and collects the intent each one starts.
        val started = listOf(R.id.item_about, R.id.item_help, R.id.item_register, R.id.item_report).map {
            asa.findViewById<View>(it).performClick()
            shadowOf(asa).nextStartedActivity
        }
        assertEquals(listOf(AboutActivity::class.java.name, HelpActivity::class.java.name), started.take(2).map { it.component!!.className })
        // The register item opens a web address rather than a page of the app.
        assertEquals("https://www.registration.example", started[2].dataString)
        // The report item hands its content to a system chooser.
        assertEquals(Intent.ACTION_CHOOSER, started[3].action)

        asa.findViewById<View>(R.id.item_find_other_amber).performClick()
        // Choosing to find another device closes the settings and returns to the list.
        assertTrue(asa.isFinishing)
        list.restart().resume() // back on the list, which searches again
        val block = list.get().findViewById<View>(R.id.amber_list_block)
        // The list block is hidden while the search runs and shown again when it ends.
        assertEquals(View.GONE, block.visibility)
        waitForSearchEnd()
        assertEquals(View.VISIBLE, block.visibility)
        assertEquals(listOf("MyAmberHome"), listedNames(list.get()))
    }

    @Test
    fun bottomNavigationSwitchesBetweenSystemAndRouter() {
        val asa = openAdvancedSettings()
        val pager = asa.findViewById<ViewPager>(R.id.view_pager)
        val footer = asa.findViewById<View>(R.id.footer_view) // power off and restart
        asa.findViewById<View>(R.id.bottom_navigation_router).performClick()
        // The router tab is page 1 of the pager, and the power off and restart footer is hidden
        // there.
        assertEquals(1 to View.GONE, pager.currentItem to footer.visibility)
        val router = asa.supportFragmentManager.fragments.filterIsInstance<RouterGroupFragment>().single()
        // The router group starts on its own login page.
        assertTrue(router.childFragmentManager.fragments.single() is LoginRouterFragment)
        asa.findViewById<View>(R.id.bottom_navigation_system).performClick()
        // Going back to the system tab shows the footer again.
        assertEquals(0 to View.VISIBLE, pager.currentItem to footer.visibility)
    }
}
