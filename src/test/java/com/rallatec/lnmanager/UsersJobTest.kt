package com.rallatec.lnmanager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.rallatec.lnmanager.advancedPages.ChangePasswordActivity
import com.rallatec.lnmanager.advancedPages.CloudBehaviorActivity
import com.rallatec.lnmanager.advancedPages.UserActivity
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables.CloudAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import stubs.AmberDevice
import stubs.DeviceInvite
import stubs.DeviceSettings
import stubs.StandIns

/** Job 14: the users page (UserActivity) and the pages it opens, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the cloud is HTTPS; under Conscrypt the JDK's TLS fails to start
class UsersJobTest {
    private val owner = "owner@example.com"
    /**
     * Passes the app's local password rules: 9 characters with upper case, lower case and digits.
     */
    private val pw = "Passw0rd1"
    /** One user in each cloud state; the admin has a cloud admin but is not associated. */
    private val mixed = DeviceSettings(cloudAdmin = owner, users = listOf("bob", "carol", "dave", "erin").associateWith { pw },
        invites = listOf(DeviceInvite("bob", "bob@example.com"), DeviceInvite("carol", "carol@example.com", expired = true),
            DeviceInvite("dave", "dave@example.com", accepted = true)))
    /**
     * Set by openUsers; tests read its stored state after acting through the screens.
     */
    private lateinit var device: AmberDevice
    /**
     * The page opened by openUsers; every helper below finds its views through it.
     */
    private lateinit var users: UserActivity

    @After
    fun tearDown() {
        StandIns.stop()
        // These statics outlive the activity, so they are reset for the next test.
        AdvancedSettingsActivity.AmberCloudAdmin = ""
        CloudAddress.cloudServerAddress = ""
    }

    /** Logs in, keeps what the dashboard (SystemTabFragment) keeps, and opens the users page as it does. */
    private fun openUsers(settings: DeviceSettings) {
        device = StandIns.start(settings)
        loginAsAdmin()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // no request to answer
        AdvancedSettingsActivity.AmberCloudAdmin = settings.cloudAdmin ?: "" // its setCloudAdmin
        CloudAddress.cloudServerAddress = StandIns.CLOUD // its GetCloudUrlAsyncTask (the device's get_info)
        users = open<UserActivity>(Intent(RuntimeEnvironment.getApplication(), UserActivity::class.java)).get()
        // Waits for the page's first loading dialogs to close before any row is read.
        settle()
    }

    /**
     * A loading dialog is told apart from an alert by holding a view with id text; alerts are
     * found by their description view instead.
     */
    private fun loading() = ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View?>(R.id.text) != null }
    private fun settle() = waitFor("the loading dialogs to close") { !loading() }
    /**
     * Runs only the tasks already posted to the main looper, without waiting for background
     * threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Each row as the user reads it: name|cloud account|status, and "!" for the warning icon. */
    private fun rows(): List<String> {
        // Settling first means the rows come from a finished reload, not from a list that is still
        // loading.
        settle()
        val list = users.findViewById<ListView>(R.id.custom_listview)
        return (0 until list.adapter.count).map { i ->
            val row = list.adapter.getView(i, null, list)
            listOf(R.id.username, R.id.cloud_account, R.id.account_status).joinToString("|") {
                row.findViewById<TextView>(it).run { if (visibility == View.VISIBLE) text else "" }
            } + if (row.findViewById<View>(R.id.icon_user_list_warning).visibility == View.VISIBLE) "!" else ""
        }
    }

    /**
     * Builds a fresh view from the adapter on each call, so it reflects the adapter's current
     * data.
     */
    private fun row(i: Int): View = users.findViewById<ListView>(R.id.custom_listview).let { it.adapter.getView(i, null, it) }

    /** The row's "more" button: the options sheet (UserOptionSlideView). */
    private fun sheet(i: Int): View {
        row(i).findViewById<View>(R.id.list_more_block).performClick()
        idle()
        // The sheet is a fragment added under the tag userOption, and its root view holds the
        // option buttons.
        return users.supportFragmentManager.findFragmentByTag("userOption")!!.view!!
    }

    /** The latest alert's title and text; closes it with OK. */
    private fun alert(): List<String> {
        // Waits for a showing dialog that has a description view, which a loading dialog lacks.
        waitFor("an alert") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View?>(R.id.description) != null } == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Title and text are read before OK is tapped, because OK closes the dialog.
        return listOf(R.id.title, R.id.description).map { dialog.findViewById<TextView>(it).text.toString() }
            .also { dialog.findViewById<View>(R.id.ok).performClick() }
    }

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Idling after each click lets the work the tap posted run before the test reads the screen.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun View.shown(id: Int) = findViewById<View>(id).isShown
    private fun page(a: FragmentActivity): View = a.supportFragmentManager.findFragmentById(R.id.container)!!.view!!
    private fun string(id: Int) = users.getString(id)

    private fun addUserPage(): FragmentActivity {
        users.findViewById<View>(R.id.fab).performClick()
        // The fab starts the add-user activity; the test opens it itself from the intent that was
        // started.
        return open<FragmentActivity>(waitForStarted(users)).get()
    }

    /**
     * After Next the container may hold another fragment, so the page is looked up again rather
     * than reusing the view typed into. confirm defaults to password, so most calls type a
     * matching pair.
     */
    private fun nextPage(add: FragmentActivity, name: String, password: String, confirm: String = password): View =
        page(add).apply { type(R.id.name_editext, name); type(R.id.password_editext, password); type(R.id.confirm_password_editext, confirm); click(R.id.next) }
            .let { page(add) }

    /** Hands the finished page's result back to the users page, as the system does. */
    private fun returned(page: Activity) {
        // The page's result code is read only once the page is finishing.
        waitFor("${page.javaClass.simpleName} to finish") { page.isFinishing }
        // No data intent is passed, so the users page can act only on the result code.
        shadowOf(users).receiveResult(Intent(users, page.javaClass), shadowOf(page).resultCode, null)
    }

    @Test
    fun listShowsAdminFirstAndEachCloudState() {
        openUsers(mixed)
        val rows = rows()
        // The admin row comes first. Its cloud admin is set but not associated, so it shows the
        // owner account and the warning mark.
        assertEquals("admin|$owner|!", rows[0])
        // The expiry date is not fixed, so only its yyyy-mm-dd form is matched.
        assertTrue(rows[1], Regex("bob\\|bob@example.com\\|Invited, valid until \\d{4}-\\d\\d-\\d\\d").matches(rows[1]))
        assertEquals(listOf("carol|carol@example.com|${string(R.string.ambermanager_userlist_prepair_expired)}",
            "dave|dave@example.com|", "erin||${string(R.string.ambermanager_userlist_prepair_nopaired)}"), rows.drop(2))
    }

    @Test
    fun addLocalUserAndInviteACloudAccount() {
        openUsers(DeviceSettings(cloudAdmin = owner, cloudAssociated = true))
        val add = addUserPage()
        // Name, password and Next lead to the page where a cloud account can be entered.
        val binding = nextPage(add, "bob", pw)
        binding.type(R.id.pair_with_user_editext, "bob@example.com")
        binding.click(R.id.finish)
        // The users page reloads only after the result is handed back, so the new row is read
        // after this.
        returned(add)
        assertEquals(pw, device.users()["bob"])
        assertEquals("bob@example.com", device.invitation("bob")?.cloudAccount)
        assertTrue(rows()[1].startsWith("bob|bob@example.com|Invited"))
    }

    @Test
    fun addLocalUserAndSkipTheInvite() {
        openUsers(DeviceSettings())
        val add = addUserPage()
        nextPage(add, "Bob", pw).click(R.id.skip_binding) // typed in capitals, kept in lower case
        // Skipping finishes the add page without handing the result back; only its result code and
        // the device state are checked.
        waitFor("the add page to finish") { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertEquals(pw, device.users()["bob"])
        assertNull(device.invitation("bob"))
    }

    @Test
    fun inviteAnExistingUser() {
        openUsers(DeviceSettings(cloudAdmin = owner, cloudAssociated = true, users = mapOf("bob" to pw)))
        // Row 1 is bob, after admin at row 0. Its sheet's invite option starts a page that opens
        // in invite mode.
        sheet(1).click(R.id.invite_user)
        val invite = open<FragmentActivity>(waitForStarted(users)).get()
        val binding = page(invite) // in invite mode
        assertEquals(string(R.string.ambermanager_all_send_invitation), binding.findViewById<TextView>(R.id.finish).text)
        binding.type(R.id.pair_with_user_editext, "bob@example.com")
        binding.click(R.id.finish)
        returned(invite)
        assertEquals("bob@example.com", device.invitation("bob")?.cloudAccount)
        assertTrue(rows()[1].startsWith("bob|bob@example.com|Invited"))
    }

    @Test
    fun inviteThatGetsNoAnswerShowsTheInviteError() {
        openUsers(DeviceSettings(cloudAdmin = owner, cloudAssociated = true, users = mapOf("bob" to pw)))
        sheet(1).click(R.id.invite_user)
        val invite = open<FragmentActivity>(waitForStarted(users)).get()
        // Stopping the device only after the page has opened makes just the invite request fail.
        device.stop() // the device no longer answers
        page(invite).type(R.id.pair_with_user_editext, "bob@example.com")
        page(invite).click(R.id.finish)
        waitForDialog(string(R.string.ambermanager_invite_general_error))
        // The page stays open after the error.
        assertFalse(invite.isFinishing)
    }

    @Test
    fun deleteAnInvitation() {
        openUsers(DeviceSettings(users = mapOf("bob" to pw), invites = listOf(DeviceInvite("bob", "bob@example.com"))))
        sheet(1).click(R.id.delete_invite)
        // Polled because the deletion and the reload that follows happen in the background.
        waitFor("the invitation to go") { rows()[1] == "bob||${string(R.string.ambermanager_userlist_prepair_nopaired)}" }
        assertNull(device.invitation("bob"))
    }

    @Test
    fun deleteAUser() {
        openUsers(DeviceSettings(users = mapOf("bob" to pw)))
        sheet(1).click(R.id.delete_this_user_block)
        // The delete option asks for confirmation first; this taps OK on that dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        // Only the admin row is left once the deletion lands.
        waitFor("bob's row to go") { rows().size == 1 }
        assertEquals(setOf("admin"), device.users().keys)
    }

    @Test
    fun changeAUsersPassword() {
        openUsers(DeviceSettings(users = mapOf("bob" to pw)))
        sheet(1).click(R.id.change_password_block)
        val page = open<ChangePasswordActivity>(waitForStarted(users)).get()
        val view = page.window.decorView
        // The change-password page opens prefilled with the chosen row's user name.
        assertEquals("bob", view.findViewById<EditText>(R.id.account_editext).text.toString())
        view.type(R.id.password_editext, "NewPassw0rd")
        view.type(R.id.confirm_password_editext, "NewPassw0rd")
        view.click(R.id.apply)
        waitFor("the page to finish") { page.isFinishing }
        assertEquals("NewPassw0rd", device.users()["bob"])
    }

    @Test
    fun setTheCloudAdminAfterAWrongPassword() {
        openUsers(DeviceSettings())
        fun cloudAdminPage(): CloudBehaviorActivity {
            sheet(0).click(R.id.change_cloud_admin_block)
            return open<CloudBehaviorActivity>(waitForStarted(users)).get()
        }
        fun apply(page: CloudBehaviorActivity, password: String) =
            page(page).run { type(R.id.cloud_account_editext, owner); type(R.id.cloud_account_password_editext, password); click(R.id.apply) }

        var page = cloudAdminPage()
        apply(page, "Wrongpass1")
        assertEquals(string(R.string.ambermanager_all_cloud_user_password_invalid), alert()[1])
        page(page).click(R.id.cancel)
        // Cancelling finishes the page, so its result is handed back before the page is opened
        // again.
        returned(page)
        settle()

        page = cloudAdminPage() // still no admin: the page opens again, not the change dialog
        apply(page, "Cloudpass1")
        returned(page)
        // A successful set makes the account both the device's cloud admin and its associated
        // account, so the admin row loses its warning mark.
        assertEquals(owner, device.cloudAdmin)
        assertEquals(owner, device.associatedAccount)
        assertEquals("admin|$owner|", rows()[0])
    }

    @Test
    fun changeTheCloudAdminUnbindsWithTheCurrentPassword() {
        openUsers(DeviceSettings(cloudAdmin = owner, cloudAssociated = true))
        sheet(0).click(R.id.change_cloud_admin_block)
        // With an admin already set, the option opens a dialog asking for the current password
        // instead of starting a page.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        view.type(R.id.password_editext, "Wrongpass1")
        view.click(R.id.next)
        // A wrong password shows this alert and leaves the device's cloud admin unchanged.
        assertEquals(listOf(string(R.string.ambermanager_all_password_wrong), string(R.string.ambermanager_all_try_again)), alert())
        assertEquals(owner, device.cloudAdmin)

        view.type(R.id.password_editext, "Cloudpass1")
        // Clicked without idling, so the garbage collection below runs while the request is still
        // pending.
        view.findViewById<View>(R.id.next).performClick()
        System.gc() // the answer must still reach the page (its callback was once only weakly held)
        assertEquals(CloudBehaviorActivity::class.java.name, waitForStarted(users).component!!.className)
        // The correct password unbinds first, leaving the device with neither a cloud admin nor an
        // associated account.
        assertNull(device.cloudAdmin)
        assertNull(device.associatedAccount)
    }

    @Test
    fun warningRowRetriesTheCloudAssociation() {
        openUsers(DeviceSettings(cloudAdmin = owner))
        // Row 0 carries the warning, since a cloud admin is set but not associated. Tapping it
        // opens the retry-association dialog.
        row(0).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.type(R.id.edit_retry_association_dialog_cloud_password, "Cloudpass1")
        dialog.click(R.id.text_retry_association_dialog_login_button)
        waitFor("the admin row to turn associated") { rows()[0] == "admin|$owner|" }
        assertEquals(owner, device.associatedAccount)
    }

    @Test
    fun addAndCloudAdminPagesRejectBadInput() {
        openUsers(DeviceSettings())
        val add = addUserPage()
        // The three rule-hint views, one per field, destructured in field order.
        val (name, password, confirm) = listOf(R.id.name_check_rule_try_again, R.id.password_check_rule_try_again, R.id.confirm_password_check_rule_try_again)
        // Each case breaks one rule: a name starting with a digit, an empty name, a 3-character
        // password, a password with no upper case, and a confirmation that differs.
        for ((input, hint) in listOf(listOf("1bob", pw, pw) to name, listOf("", pw, pw) to name, listOf("bob", "abc", "abc") to password,
                listOf("bob", "passw0rd1", "passw0rd1") to password, listOf("bob", pw, "Passw0rd2") to confirm)) {
            // Seeing both the hint and Next means the page did not move on.
            assertTrue("$input", nextPage(add, input[0], input[1], input[2]).run { shown(hint) && shown(R.id.next) }) // still on this page
        }
        // This name passes the field rules, but because it already exists on the device it draws
        // the name-exists alert.
        nextPage(add, "admin", pw)
        assertEquals(string(R.string.ambermanager_dialogc_username_existed), alert()[1])

        // After the alert, the same password with a new name reaches the binding page.
        val binding = nextPage(add, "bob", pw)
        binding.type(R.id.pair_with_user_editext, "bob@example")
        binding.click(R.id.finish)
        // An account without a top-level domain is refused on the page: no loading dialog starts
        // and the user is not created.
        assertTrue(binding.shown(R.id.pair_with_user_check_rule_try_again) && !loading() && "bob" !in device.users())

        // Opened directly with a null old account, as for a device with no cloud admin.
        val cloudPage = page(open<FragmentActivity>(Intent(users, CloudBehaviorActivity::class.java).putExtra("Old Cloud Account", null as String?)).get())
        cloudPage.type(R.id.cloud_account_editext, "owner@")
        cloudPage.type(R.id.cloud_account_password_editext, "weak")
        cloudPage.click(R.id.apply)
        assertTrue(cloudPage.shown(R.id.cloud_account_check_rule_try_again) && cloudPage.shown(R.id.cloud_account_password_check_rule_try_again))
        // Both fields are refused on the page, so no request starts and the device keeps no cloud
        // admin.
        assertTrue(!loading() && device.cloudAdmin == null)
    }

    @Test
    fun usersEntryFetchesTheCloudServerIfTheDashboardCouldNot() {
        val (asa, tab) = openDashboard()
        CloudAddress.cloudServerAddress = "" // as after a failed /api/cloud/get_info
        tab.view!!.findViewById<View>(R.id.system_users_block).performClick()
        assertEquals(UserActivity::class.java.name, startedPage(asa))
        waitFor("the cloud server's address") { CloudAddress.cloudServerAddress == StandIns.CLOUD }
    }

    @Test
    fun eachRowStateOffersItsOptions() {
        openUsers(mixed)
        // Opens each of the five rows' sheets in turn and records which of the four options it
        // shows, closing it before moving to the next.
        val offered = (0 until 5).map { i ->
            val sheet = sheet(i)
            listOf(R.id.change_cloud_admin_block, R.id.invite_user, R.id.delete_invite, R.id.delete_this_user_block)
                .map { sheet.shown(it) }.also { sheet.click(R.id.cancel_block) }
        }
        // The rows follow mixed. admin only offers the cloud-admin change, and bob, with a valid
        // invite, offers deleting the invite and the user. carol (expired) and dave (accepted)
        // offer only deleting the user, and erin, with no invite, offers inviting and deleting.
        assertEquals(listOf(listOf(true, false, false, false), listOf(false, false, true, true), listOf(false, false, false, true),
            listOf(false, false, false, true), listOf(false, true, false, true)), offered)
        row(4).performClick() // only the warning row opens a dialog
        // Tapping erin's row, which has no warning, leaves no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
