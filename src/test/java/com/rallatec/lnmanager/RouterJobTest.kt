/*
 * Runs the router pages of the advanced settings and the no-internet page against the router and
 * catalogue that StandIns starts, and checks both the screens and the router's state. Each test
 * first calls start or StandIns.start. routerPage then opens AdvancedSettingsActivity on the
 * router tab, loggedIn goes through LoginRouterFragment to RouterTabFragment, and openItem opens
 * the settings page that a tab item starts. Dialogs are read and dismissed through shown, shows
 * and ok, which always look at the latest dialog. The last tests call the input rules, AmberRouter
 * replies and Version directly, and tearDown resets the shared router's authentication so no
 * session carries into the next test.
 */
package com.rallatec.lnmanager

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.rallatec.lnmanager.advancedPages.*
import com.rallatec.lnmanager.amberRouterPages.*
import com.rallatec.lnmanager.amberRouterUtilities.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import stubs.*

/** Router jobs 24-29. Conscrypt off: as first provider it breaks the JDK's TLS (the catalogue's HTTPS). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RouterJobTest {
    // Set only by the test that announces the device on the LAN; tearDown stops it only when it is
    // set.
    private var lan: LanDiscovery? = null

    /** The user let the app read the Wi-Fi name (else CustomFragment asks for it). */
    @Before
    fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @After
    fun tearDown() {
        lan?.stop()
        StandIns.stop()
        // RouterManager.getRouter() is reached through a class-level call, so its login would
        // otherwise outlive the test.
        RouterManager.getRouter().resetAuthentication()
    }

    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /** Title and text of the latest dialog while it shows. */
    private fun shown(): String = dialog().takeIf { it.isShowing }?.let { d ->
        listOf(R.id.title, R.id.description).joinToString(" ") { d.findViewById<TextView>(it)?.text ?: "" }.trim()
    } ?: ""
    // Matched on the end because shown puts the title before the text; when no dialog shows, shown
    // gives an empty string, so the check fails for any non-empty message.
    private fun shows(id: Int) = shown().endsWith(str(id))
    // Acts on the latest dialog whether or not it still shows.
    private fun ok() = dialog().findViewById<TextView>(R.id.ok).performClick()
    // The whole window, so views from any fragment the page holds can be found.
    private val Activity.form: View get() = window.decorView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /** The router address is what the device list takes from /api/pairdevice/get_ip. */
    private fun start(router: RouterSettings = RouterSettings()) {
        // The catalogue's default 1.2.6 is newer than the router's 1.2.5, and the status and
        // firmware tests rely on that.
        StandIns.start(StandInSettings(router = router, catalogue = CatalogueSettings(defaultVersion = "1.2.6")))
        // Both addresses point the app's static settings at StandIns before any page is built.
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        Router.url = StandIns.ROUTER
    }

    /** Advanced settings with the bottom navigation switched to the router page. */
    private fun routerPage(): Pair<AdvancedSettingsActivity, RouterGroupFragment> {
        val activity = Robolectric.buildActivity(AdvancedSettingsActivity::class.java).setup().get()
        // Selecting the router item puts RouterGroupFragment in place; it is then looked up by
        // type.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.bottom_navigation_router
        return activity to activity.supportFragmentManager.fragments.first { it is RouterGroupFragment } as RouterGroupFragment
    }

    private inline fun <reified T> RouterGroupFragment.child(): View {
        // Read again on each poll, because the group swaps its child fragment after network
        // replies; T is reified, so the type check happens at run time.
        val child = { childFragmentManager.findFragmentById(R.id.layout_router_group_container) }
        waitFor("${T::class.java.simpleName} on the router page") { child() is T }
        return child()!!.view!!
    }

    private fun login(page: View, password: String) {
        page.type(R.id.edit_router_login_password to password)
        page.click(R.id.button_router_login)
    }

    /** Logs in and waits for the tab's status, down to the catalogue's new firmware. */
    private fun loggedIn(group: RouterGroupFragment): View {
        login(group.child<LoginRouterFragment>(), "admin1234")
        val tab = group.child<RouterTabFragment>()
        // Waiting on both the 5G name and the firmware line lets the test go on only once the
        // status and the firmware check have both reached the screen.
        waitFor("the router status") { tab.text(R.id.current_wireless_name_2) == "HomeWiFi-5G" &&
            tab.text(R.id.current_firmware_version) == str(R.string.ambermanager_storagemain_new_version) }
        return tab
    }

    /** Taps a router tab item and opens the settings page it starts. */
    private fun openItem(item: Int): Activity {
        val (activity, group) = routerPage()
        loggedIn(group).click(item)
        return open<Activity>(waitForStarted(activity)).get()
    }

    private fun finderStartedBy(page: Activity) =
        assertEquals(AmberListActivity::class.java.name, waitForStarted(page).component!!.className)

    @Test
    fun routerLoginShowsTheRouterStatus() {
        start()
        val (_, group) = routerPage()
        val page = group.child<LoginRouterFragment>()
        // The empty-password message is checked without waiting, so it shows before any reply; the
        // wrong password needs the router's answer first.
        login(page, "")
        assertTrue(shows(R.string.ambermanager_login_existing_account_empty_password))
        login(page, "wrong-pass")
        waitFor("the wrong-password dialog") { shows(R.string.ambermanager_all_password_wrong) }
        val tab = loggedIn(group)
        assertEquals(str(R.string.ambermanager_all_router_setting_dhcp), tab.text(R.id.current_connection_type))
        assertEquals(str(R.string.ambermanager_routermain_internet_available), tab.text(R.id.connection_status_description))
        assertEquals("HomeWiFi", tab.text(R.id.current_wireless_name_1))
    }

    @Test
    fun routerInWizardModeGetsItsWanSetUpFromAdvancedSettings() {
        start(RouterSettings(wizardMode = true, upstream = "PPPOE"))
        // In wizard mode the router page starts the WAN setup page itself, with no login done.
        val page = open<Activity>(waitForStarted(routerPage().first)).get()
        // Compared as a whole, because this dialog shows only this text.
        assertEquals(str(R.string.ambermanager_all_router_setting_fail_due_to_reset), shown())
        ok()
        // The router's upstream is PPPOE, so the page must detect it and show the PPPoE fields
        // once its dialog has closed.
        waitFor("the detected PPPoE mode") { page.form.findViewById<View>(R.id.pppoe_block).isShown && !dialog().isShowing }
        page.form.click(R.id.apply)
        // Apply with empty PPPoE fields is refused at once.
        assertTrue(shows(R.string.ambermanager_all_router_setting_pppoe_empty_userid))
        ok()
        page.form.type(R.id.pppoe_username_field to "user@isp", R.id.pppoe_password_field to "isp-pass")
        page.form.click(R.id.apply)
        waitFor("the done notice") { shows(R.string.ambermanager_wan_setup_done_more_information) }
        ok()
        // The result tells the caller that a router login is needed again; the router has also
        // left wizard mode and reaches the internet.
        assertTrue(shadowOf(page).resultIntent.getBooleanExtra(SetRouterModeFragment.EXTRA_ROUTER_LOGIN_REQUIRED, false))
        assertFalse(StandIns.router!!.wizardMode)
        assertTrue(StandIns.router!!.hasInternet())
    }

    @Test
    fun noInternetPageReconnectsOrLeadsToTheRouterWizard() {
        // A new device behind a router in wizard mode, announced on the LAN so the device list
        // finds it.
        lan = announce(StandIns.start(StandInSettings(DeviceSettings.newDevice(), RouterSettings(wizardMode = true))))
        val list = searchedDeviceList(lan!!)
        val rows = list.findViewById<ListView>(R.id.amber_list)
        rows.adapter.getView(0, null, rows).performClick()
        // Returns the started intent together with the page, because receiveResult needs that
        // intent to match the list's request.
        val noInternet = { waitForStarted(list).let { it to open<AmberRouterActivity>(it).get() } }
        val (intent, page) = noInternet()
        // Opening the page has pointed Router.url at the router.
        assertEquals(StandIns.ROUTER, Router.url)
        page.form.click(R.id.button_no_internet_reconnect)
        // Reconnect ends the page with RESULT_OK; fed back to the list, it makes the list try
        // again and open the same page a second time.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null)
        // Still no internet. The link opens the router login, whose wizard check opens the WAN setup.
        val (intent2, page2) = noInternet()
        page2.form.click(R.id.text_no_internet_link)
        // The WAN page comes up in the page's own fragment once detection has closed its dialog.
        waitFor("the detected WAN mode") { page2.page is SetRouterModeFragment && !dialog().isShowing }
        page2.form.click(R.id.apply)
        waitFor("the done notice") { shows(R.string.ambermanager_wan_setup_done_more_information) }
        ok()
        assertEquals(Activity.RESULT_OK, shadowOf(page2).resultCode)
        shadowOf(list).receiveResult(intent2, Activity.RESULT_OK, null)
        // With the WAN set up, the device can go on, so the list moves on to installing.
        assertEquals(InstallingImageActivity::class.java.name, waitForStarted(list).component!!.className)
    }

    private fun pickMode(page: Activity, radio: Int) {
        // Opens the mode dialog, selects the given radio button and confirms it.
        page.form.click(R.id.current_router_mode_block)
        dialog().findViewById<View>(radio).performClick()
        ok()
    }

    // Opens the WAN page, waits for the loading dialog, checks that the router starts in DHCP and
    // switches the form to static.
    private fun wanPage() = openItem(R.id.layout_router_settings_connection_type_item).also { page ->
        waitFor("the current WAN mode") { !dialog().isShowing }
        assertEquals(str(R.string.ambermanager_all_router_setting_dhcp), page.form.text(R.id.current_router_mode))
        pickMode(page, R.id.radio_wan_setup_dialog_static)
    }

    @Test
    fun wanModesStaticAndBridgeInManagement() {
        start()
        val page = wanPage()
        page.form.type(R.id.static_ip_editext to "192.168.10.20", R.id.static_network_mask_editext to "255.255.255.0",
            R.id.static_gateway_editext to "192.168.10.1", R.id.static_primary_dns_editext to "8.8.8.8")
        page.form.click(R.id.apply)
        // The line upstream wants DHCP: the router takes the static address but reaches no internet.
        waitFor("the no-internet result") { shows(R.string.ambermanager_all_connect_internet_fail) }
        // The router keeps the static setting even though it reaches no internet.
        assertEquals("STATIC", StandIns.router!!.wanType)
        ok()
        pickMode(page, R.id.radio_wan_setup_dialog_Bridge)
        page.form.click(R.id.apply)
        // Bridge asks for confirmation first; its title comes before the text, hence startsWith.
        assertTrue(shown().startsWith(str(R.string.ambermanager_all_wan_bridge_confirm_title)))
        ok()
        waitFor("the reboot notice") { shows(R.string.ambermanager_all_router_setting_bridge_process) }
        ok()
        // After the reboot notice, the page sends the user to the device list.
        finderStartedBy(page)
        assertEquals("BRIDGE", StandIns.router!!.wanType)
    }

    @Test
    fun staticModeWithoutASecondDnsOpensTheWanPage() {
        start(RouterSettings(wanType = "STATIC", upstream = "STATIC")) // the router reports no second DNS
        val page = openItem(R.id.layout_router_settings_connection_type_item)
        waitFor("the current WAN mode") { !dialog().isShowing }
        // A missing second DNS must not keep the page from showing the static mode.
        assertEquals(str(R.string.ambermanager_all_router_setting_static_ip), page.form.text(R.id.current_router_mode))
    }

    private fun wifiPage() = openItem(R.id.layout_router_settings_wireless_item).also { page ->
        waitFor("the Wi-Fi settings") { page.form.text(R.id.edit_wifi_setup_5g_ssid) == "HomeWiFi-5G" }
    }

    @Test
    fun wifiSettingsAreSaved() {
        start()
        val page = wifiPage()
        page.form.click(R.id.button_wifi_setup_save)
        ok()  // nothing changed: nothing is sent and the page stays
        waitFor("the save to end") { !dialog().isShowing }
        // No next activity proves the page stayed.
        assertNull(shadowOf(page).nextStartedActivity)
        page.form.type(R.id.edit_wifi_setup_2g_ssid to "Cafe", R.id.edit_wifi_setup_2g_password to "newpass12")
        page.form.click(R.id.button_wifi_setup_save)
        ok()
        finderStartedBy(page)
        // The 2G band now holds the typed name and password.
        assertEquals(Triple(true, "Cafe", "newpass12"), StandIns.router!!.wifi(band5g = false))
    }

    @Test
    fun routerPasswordIsChanged() {
        start()
        val page = openItem(R.id.layout_router_settings_password_item)
        val form = page.form
        val apply = { old: String, new: String ->
            form.type(R.id.edit_router_password_old to old, R.id.edit_router_password_new to new,
                R.id.edit_router_password_confirm to new)
            form.click(R.id.button_router_password_apply)
        }
        apply("admin1234", "weakpass")
        // A weak new password is refused in the form itself, by showing its prompt, with no dialog
        // to dismiss.
        assertTrue(form.findViewById<View>(R.id.text_router_password_prompt_new).isShown)
        apply("not-the-one1", "NewPass123")
        waitFor("the wrong-password alert") { shows(R.string.ambermanager_all_password_wrong) }
        ok()
        apply("admin1234", "NewPass123")
        // With the right old password and a strong new one, the page closes and the router keeps
        // the new password.
        waitFor("the page to close") { page.isFinishing }
        assertEquals("NewPass123", StandIns.router!!.adminPassword())
    }

    @Test
    fun routerFirmwareIsUpgraded() {
        start()
        val page = openItem(R.id.layout_router_settings_firmware_upgrade_item)
        // The newer catalogue firmware is offered as soon as the page opens.
        assertTrue(page.form.findViewById<View>(R.id.update_new_router_fw_ver).isShown)
        assertEquals("1.2.5", page.form.text(R.id.txt_current_router_ver))
        page.form.click(R.id.router_upgrade)
        // The upgrade runs until the finish dialog; the page then sends the user to the device
        // list, and the router runs 1.2.6.
        waitFor("the upgrade to finish") { shows(R.string.ambermanager_router_firmware_setting_finish) }
        ok()
        finderStartedBy(page)
        assertEquals("1.2.6", StandIns.router!!.firmware)
    }

    // ---- rules -----------------------------------------------------------------------------------

    @Test
    fun staticFieldsMustBeFilledWithDottedQuads() {
        start()
        val form = wanPage().form
        // Fields stay filled between calls, so each call adds to what earlier calls typed; it
        // returns the shown message after dismissing its dialog.
        fun apply(vararg fields: Pair<Int, String>) = form.type(*fields).let { form.click(R.id.apply); shown().also { ok() } }
        val invalid = str(R.string.ambermanager_all_router_setting_staticip_invalid_ip)
        // The checks run in order, starting with the empty IP.
        assertTrue(apply().endsWith(str(R.string.ambermanager_all_router_setting_staticip_empty_ip)))
        // Each is refused: 256 is over 255, 10.0.0 has three parts, and ten is not a number; the
        // bad value serves as the assertion message.
        for (bad in listOf("256.1.1.1", "10.0.0", "ten.0.0.1")) assertTrue(bad, apply(R.id.static_ip_editext to bad).endsWith(invalid))
        val noMask = str(R.string.ambermanager_all_router_setting_staticip_empty_subnet_mask)
        // A valid IP moves the check on to the empty mask.
        assertTrue(apply(R.id.static_ip_editext to "10.0.0.1").endsWith(noMask))
        // The optional second DNS is checked once filled in.
        assertTrue(apply(R.id.static_network_mask_editext to "255.255.255.0", R.id.static_gateway_editext to "10.0.0.254",
            R.id.static_primary_dns_editext to "1.1.1.1", R.id.static_second_dns_editext to "1.1.1").endsWith(invalid))
    }

    @Test
    fun wifiNamesAndPasswordsFollowTheRouterRules() {
        start()
        val form = wifiPage().form
        // Overwrites both 2G fields each time and returns the shown message after dismissing it.
        fun save(ssid: String, password: String): String {
            form.type(R.id.edit_wifi_setup_2g_ssid to ssid, R.id.edit_wifi_setup_2g_password to password)
            form.click(R.id.button_wifi_setup_save)
            return shown().also { ok() }
        }
        // Messages carry a %name placeholder, which is filled with the 2G band name.
        fun named(id: Int) = str(id).replace("%name", str(R.string.ambermanager_routerwifi_2g))
        assertTrue(save("", "wifipass1").endsWith(named(R.string.ambermanager_wifi_setup_ssid_empty)))
        val badSsid = named(R.string.ambermanager_wifi_setup_ssid_invalid)
        // Names of 33 characters, with a leading space or with a double quote are refused.
        for (ssid in listOf("x".repeat(33), " Home", "Home\"Net")) assertTrue(ssid, save(ssid, "wifipass1").endsWith(badSsid))
        val badPassword = named(R.string.ambermanager_wifi_setup_pwd_invalid)
        // Passwords of 63 characters, with a backslash or of 7 characters are refused.
        for (pwd in listOf("p".repeat(63), "wifi\\pass1", "wifipas")) assertTrue(pwd, save("Home", pwd).endsWith(badPassword))
        // 32 and 62 characters pass every check and reach the save confirmation.
        assertTrue(save("x".repeat(32), "p".repeat(62)).endsWith(str(R.string.ambermanager_wifi_setup_dlg_save_confirm_text)))
    }

    @Test
    fun wanResultCodesAndLongReplies() {
        start()
        val router = AmberRouter()
        // Pairs success with the reply's result code, so session faults and offline status can be
        // told apart.
        fun result(type: String, vararg params: String) = router.setWanConnectionType(type, true, *params)
            .let { it.success to (it.httpResponse.body.data as JSONObject).get("result") }
        assertEquals(false to 302, result("DHCP"))  // no session: log in again
        assertTrue(router.login("", "admin1234").success)
        assertEquals(true to 0, result("DHCP"))  // result 0 with status 1: online
        assertEquals(false to 0, result("STATIC", "10.0.0.2", "255.0.0.0", "10.0.0.1", "1.1.1.1"))  // status 0: offline
        // A reply of more than 1000 bytes is read whole; an accented name is sent as typed.
        result("PPPOE", "josé", "x".repeat(1200))
        val wan = router.getWanConnectionType(true)
        assertEquals(1200, (wan.httpResponse.body.data as JSONObject).getString("pppoePass").length)
        assertEquals("josé", (wan.httpResponse.body.data as JSONObject).getString("pppoeUser"))
    }

    @Test
    fun versionComparisonAndTheNewFirmwareOffer() {
        // Parts compare as numbers; as text, 1.10.0 would sort below 1.9.0.
        assertTrue(Version("1.10.0") > Version("1.9.0"))
        assertTrue(Version("1.2.5") > Version("1.2.2"))
        // Equal versions are not greater.
        assertFalse(Version("1.2.2") > Version("1.2.2"))
        assertTrue(Version("10") > Version("9")) // a version of one number
        // Offered: the router's channel (Trial when its serial is a candidate), if in the supported range.
        StandIns.start(StandInSettings(catalogue = CatalogueSettings("1.2.6", "1.2.7", listOf("LW1"), "1.0.0", "1.2.6")))
        fun offer(current: String, sn: String = "LW2"): String {
            // These are set on Router itself, so each call replaces the previous call's version
            // and serial.
            Router.routerCurrentVersion = current
            Router.routerSn = sn
            return (AmberRouter().getNewFirmwareStatus().httpResponse.body.data as JSONObject).optString("newVersion")
        }
        // Only 1.2.5 gets 1.2.6; the current 1.2.6 and the versions 0.9.0, 1.2.7 and 1.2.10 get an
        // empty newVersion. As text, 1.2.10 would sort below 1.2.6 and be offered an upgrade.
        assertEquals(listOf("1.2.6", "", "", "", ""), listOf("1.2.5", "1.2.6", "0.9.0", "1.2.7", "1.2.10").map { offer(it) })
        // The serial LW1 is in the candidate list, so the same version is offered 1.2.7 instead.
        assertEquals("1.2.7", offer("1.2.5", "LW1"))
    }
}
