/*
 * Drives the dashboard's system notifications page and OS update page against the device that
 * StandIns runs, and checks both the screens and the device's own state. Each test logs in through
 * openFromDashboard, which may change the device before a dashboard block is clicked, and then
 * works on the page that click starts. deviceCall plays a second client acting on the device with
 * the app's session, so the tests can check how a page reacts to changes it did not make. The
 * page's results are handed back to the dashboard by hand, because the test plays the activity
 * result.
 */
package com.rallatec.lnmanager

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.Button
import android.widget.ListView
import com.rallatec.lnmanager.advancedPages.SystemTabFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.DeviceEvent
import stubs.DeviceSettings
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class NotificationsAndUpdateJobTest {
    /**
     * Runs after every test, so the next test starts its own StandIns from its own DeviceSettings.
     */
    @After
    fun tearDown() = StandIns.stop()

    /** Logs in to [device] and opens the dashboard's entry [block] (after [first]); returns the dashboard and the page. */
    private fun openFromDashboard(device: DeviceSettings, block: Int, first: () -> Unit = {}): Pair<SystemTabFragment, Activity> {
        val (asa, tab) = openDashboard(device)
        // Runs after the login and before the click, so any change made here is what the page
        // finds on its first load.
        first()
        tab.view!!.findViewById<View>(block).performClick()
        // The dashboard is returned as well, so a test can feed the page's result back to it.
        return tab to open<Activity>(waitForStarted(asa)).get()
    }

    /** Another client's call to the device, with the app's session. */
    private fun deviceCall(path: String) = JSONObject(NetworkRequestFunctions.sendRequest(
        NetworkRequestFunctions.buildRequestUrl("http://", StandIns.DEVICE, "80", path), JSONObject(), "POST",
        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"), 10000)).getBoolean("result")

    /** The rows' texts, and whether each is marked unread. */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }.map {
        // A row counts as unread only when its background colour equals the new-notification
        // colour; getView gets a null convertView, so each row is built fresh.
        textOf(it, R.id.description) to ((it.background as ColorDrawable).color == it.context.getColor(R.color.advanced_notification_new_notification_background))
    }

    @Test
    fun notificationsAreListedMarkedReadAndRefreshed() {
        // Only the volume event starts as read; the expected texts below come in the reverse of
        // the order given here.
        val (tab, page) = openFromDashboard(DeviceSettings(events = listOf(DeviceEvent("VolumeCreated", mapOf("volume" to "Volume1"), read = true),
            DeviceEvent("FirmwareUpdated", mapOf("version" to "1.23.0")), DeviceEvent("UserCreated", mapOf("user" to "bob")))),
            R.id.system_notification_block)
        val list = page.findViewById<ListView>(R.id.notification_list)
        waitFor("the notifications") { list.adapter.count == 3 }
        val texts = listOf("User bob was created.", "The system was updated to version 1.23.0.", "Volume Volume1 was created.")
        // The first load still marks the two unread events as unread, yet the device counts none
        // as unread by the next check, so opening the page marks them read on the device.
        assertEquals(texts.zip(listOf(true, true, false)), rows(list))
        // Dates show as four digits, then two and two, joined by hyphens.
        assertTrue(textOf(list.adapter.getView(0, null, list), R.id.date).matches(Regex("\\d{4}-\\d\\d-\\d\\d")))
        assertEquals(emptyList<String>(), StandIns.device!!.unreadNotifications())

        val swipe = page.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipe.isRefreshing = true // as the swipe gesture does, then it calls the listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh is over once the layout stops showing its spinner; the reloaded rows then
        // show every event as read.
        waitFor("the refreshed list") { !swipe.isRefreshing }
        assertEquals(texts.map { it to false }, rows(list))
        // Back on the dashboard, the unread count is asked for again.
        shadowOf(tab.requireActivity()).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        // The dashboard badge drops to 0 once the count has been asked for again.
        waitFor("no unread notifications") { textOf(tab.view!!, R.id.system_notification_number) == "0" }
    }

    @Test
    fun osUpdateDownloadsThenUpgrades() {
        // With an update available, the page offers Download and shows available 1.24.0 and
        // current 1.23.0.
        val (tab, page) = openFromDashboard(DeviceSettings(updateAvailable = true), R.id.system_os_version_block)
        val button = page.findViewById<Button>(R.id.status_button)
        waitFor("the download button") { button.visibility == View.VISIBLE }
        assertEquals(listOf("Download", "1.24.0", "1.23.0"), listOf(button.text.toString(),
            textOf(page.window.decorView, R.id.available_version), textOf(page.window.decorView, R.id.current_version)))
        button.performClick()
        // The progress block shows as soon as the click is handled, before any progress arrives.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.download_progress_block).visibility)
        // Waiting for exactly 50% proves the page shows progress between the start and the end.
        waitFor("some progress") { textOf(page.window.decorView, R.id.download_percent) == "50%" }
        waitFor("the upgrade button", 30) { button.visibility == View.VISIBLE }
        assertEquals("Upgrade", button.text.toString())
        button.performClick()
        // Upgrade first shows a dialog with the firmware-upgrade text.
        assertEquals(page.getString(R.string.ambermanager_dialogc_fwupgrade), textOf(ShadowDialog.getLatestDialog().window!!.decorView, R.id.text))
        waitFor("the upgrade to start") { page.isFinishing }
        // The page closes with RESULT_OK, and the device now runs the available version.
        assertEquals(Activity.RESULT_OK to "1.24.0", shadowOf(page).resultCode to StandIns.device!!.firmware)
        // The dashboard then ends the session: the storage restarts.
        shadowOf(tab.requireActivity()).receiveResult(page.intent, Activity.RESULT_OK, null)
        // Given RESULT_OK, the dashboard finishes its own activity.
        assertTrue(tab.requireActivity().isFinishing)
    }

    @Test
    fun updateStatusToScreenRules() {
        // A download started elsewhere: the page follows its progress, then offers Upgrade.
        val (_, page) = openFromDashboard(DeviceSettings(updateAvailable = true), R.id.system_os_version_block) {
            // The download starts before the page opens, so the page must find it already under
            // way.
            assertTrue(deviceCall("/api/update/do_download"))
        }
        val button = page.findViewById<Button>(R.id.status_button)
        // On opening, the page shows the progress block and hides the button while the download
        // runs.
        assertEquals(View.VISIBLE to View.GONE, page.findViewById<View>(R.id.download_progress_block).visibility to button.visibility)
        waitFor("the upgrade button", 30) { button.visibility == View.VISIBLE && button.text.toString() == "Upgrade" }

        // Upgraded elsewhere meanwhile: the device's "no available version" leads to a refresh: up to date.
        assertTrue(deviceCall("/api/update/do_upgrade"))
        // The page still offers Upgrade, although the device was upgraded elsewhere.
        button.performClick()
        waitForDialog(page.getString(R.string.ambermanager_osupgrade_up_to_date)).findViewById<View>(R.id.ok).performClick()
        waitFor("the up-to-date block") { page.findViewById<View>(R.id.up_to_date_block).visibility == View.VISIBLE }
        assertEquals(View.GONE, page.findViewById<View>(R.id.download_upgrade_block).visibility)
        // After the refresh, the current version reads 1.24.0.
        assertEquals("1.24.0", textOf(page.window.decorView, R.id.current_version))
    }

    @Test
    fun upgradeThatGetsNoAnswerOffersItAgain() {
        val (_, page) = openFromDashboard(DeviceSettings(updateAvailable = true, progressStep = 100), R.id.system_os_version_block) {
            assertTrue(deviceCall("/api/update/do_download"))
        }
        val button = page.findViewById<Button>(R.id.status_button)
        waitFor("the upgrade button", 30) { button.visibility == View.VISIBLE && button.text.toString() == "Upgrade" }
        // Stopped after the download, so only the upgrade request goes unanswered.
        StandIns.device!!.stop() // the device no longer answers
        button.performClick()
        // The upgrade counts as ended once no shown dialog holds a text view.
        waitFor("the upgrade to end") { !ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View?>(R.id.text) != null } }
        // The page stays open and offers Upgrade again.
        assertEquals(listOf(View.VISIBLE, "Upgrade", false), listOf(button.visibility, button.text.toString(), page.isFinishing))
    }
}
