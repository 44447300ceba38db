package com.rallatec.lnmanager

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.rallatec.lnmanager.initialPages.CloudAssociationOptionFragment
import com.rallatec.lnmanager.initialPages.EmailVerificationFragment
import com.rallatec.lnmanager.initialPages.SetAdminPasswordFragment
import com.rallatec.lnmanager.initialPages.SetCloudAssociationFragment
import com.rallatec.lnmanager.initialUtilities.AfterInterface
import com.rallatec.lnmanager.initialUtilities.CloudErrorHandler
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables.CloudAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.CloudService
import stubs.StandIns
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the cloud is HTTPS; under Conscrypt the JDK's TLS fails to start
class CloudAccountJobTest {
    /**
     * Runs after every test, including failed ones, so servers a test started do not answer
     * requests in the next test.
     */
    @After
    fun tearDown() = StandIns.stop()

    /** The login or register page that [open] leads to, once it knows the cloud host. */
    private fun cloudPage(wizard: InitWizardActivity, open: () -> Unit): View {
        // The host is cleared first so that the wait below passes only once the newly opened page
        // has looked the host up; a host left over from an earlier test would satisfy the wait at
        // once.
        CloudAddress.cloudServerAddress = ""
        open()
        val page = waitForPage<SetCloudAssociationFragment>(wizard).view!!
        // The page is returned only after this, so a submit never reaches a form that does not yet
        // know where to send its request.
        waitFor("the cloud host") { CloudAddress.cloudServerAddress == StandIns.CLOUD }
        return page
    }

    /**
     * The confirm field is filled only when a value is given, which is the registration form; the
     * login form hides that block.
     */
    private fun View.submit(account: String, password: String, confirm: String? = null) {
        edit(R.id.cloud_account_editext, account)
        edit(R.id.cloud_account_password_editext, password)
        confirm?.let { edit(R.id.cloud_account_confirm_password_editext, it) }
        click(R.id.next)
    }

    /**
     * Dialogs are dismissed through their own ok button, so whatever the page's ok handler does
     * also runs.
     */
    private fun Dialog.close() = findViewById<View>(R.id.ok).performClick()

    @Test
    fun logInWithAnExistingCloudIdAndPairTheDevice() {
        // The login form should reject a malformed address, an unknown account and a wrong
        // password in turn, each with its own message, and then succeed with the device paired to
        // the account.
        val wizard = openWizard(pendingAt(2))
        waitForPage<SetAdminPasswordFragment>(wizard).view!!.apply { click(R.id.apply_default_password_checkbox); click(R.id.next) } // keeps the default
        val page = cloudPage(wizard) { waitForPage<CloudAssociationOptionFragment>(wizard).view!!.click(R.id.button_have_id) }
        // Only the registration form shows a confirm-password block.
        assertFalse(page.shown(R.id.cloud_account_confirm_password_block))
        // The address has no top-level domain; the rule hint is asserted with no wait, so this
        // check is made on the page without a request.
        page.submit("owner@example", "Cloudpass1")
        assertTrue(page.shown(R.id.cloud_account_check_rule_try_again))
        page.submit("nobody@example.com", "Cloudpass1")
        waitForDialog(app.getString(R.string.ambermanager_dialogc_account_notexisted)).close()
        page.submit("owner@example.com", "Wrongpass1")
        waitForDialog(app.getString(R.string.ambermanager_all_cloud_user_password_invalid)).close()
        page.submit("owner@example.com", "Cloudpass1")

        val done = waitForStarted(wizard, 30)
        assertEquals(InitializationCompleteActivity::class.java.name, done.component!!.className)
        // The default is true, so the assert also fails when the extra is missing rather than set
        // to false.
        assertFalse(done.getBooleanExtra(InitializationCompleteActivity.EXTRA_SHOW_PAIRING_FAILURE, true))
        val device = StandIns.device!!
        assertEquals("owner@example.com", device.cloudAdmin)
        assertEquals("owner@example.com", device.associatedAccount)
        assertEquals(0, ShadowToast.shownToastCount()) // every folder shared: no "associate later"
        // The admin password page was left on its default, and the device stores that default for
        // admin.
        assertEquals("admin1234", device.users()["admin"])
    }

    @Test
    fun registerANewCloudIdAndVerifyTheEmailedCode() {
        // Registration: an existing address and a mismatched confirmation are refused first, then
        // the emailed code is resent, a wrong code is rejected, and a second address is registered
        // and activated.
        val wizard = openWizard(pendingAt(3))
        var page = cloudPage(wizard) { waitForPage<CloudAssociationOptionFragment>(wizard).view!!.click(R.id.button_not_have_id) }
        page.submit("owner@example.com", "Newpass123", "Newpass123")
        waitForDialog(app.getString(R.string.ambermanager_dialogc_ac_existed)).close()
        page.submit("first@example.com", "Newpass123", "Newpass124")
        // Newpass123 against Newpass124 is flagged on the page without a dialog.
        assertTrue(page.shown(R.id.cloud_account_confirm_password_check_rule_try_again))
        page.submit("first@example.com", "Newpass123", "Newpass123")

        var verify = waitForPage<EmailVerificationFragment>(wizard).view!!
        assertTrue(verify.findViewById<TextView>(R.id.explanation).text.contains("first@example.com"))
        val cloud = StandIns.cloud!!
        val resend = verify.findViewById<TextView>(R.id.resend)
        resend.performClick()
        // The resend text reads "10" once the resend request has finished and the countdown has
        // started, so this wait also waits for the request.
        waitFor("the resend countdown") { resend.text.toString() == app.getString(R.string.ambermanager_all_resend).replace("%count", "10") }
        // Two mails: one sent on registration and one from the resend.
        assertEquals(2, cloud.activationMailsSent("first@example.com"))
        assertFalse(resend.isClickable)
        // Eleven seconds of main-looper time pass the ten-second countdown, after which the link
        // is clickable again.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
        assertTrue(resend.isClickable)
        verify.edit(R.id.verification_code_editext, "wrong")
        verify.click(R.id.verify)
        waitForDialog(app.getString(R.string.ambermanager_active_token_invalid)).close()

        // The link back to the form goes through cloudPage, which waits for the host to be fetched
        // again before the next address is submitted.
        page = cloudPage(wizard) { verify.click(R.id.enter_verification_or_register_another_email) }
        assertTrue(page.shown(R.id.cloud_account_confirm_password_block))
        page.submit("second@example.com", "Newpass123", "Newpass123")
        verify = waitForPage<EmailVerificationFragment>(wizard).view!!
        verify.edit(R.id.verification_code_editext, cloud.activationCode("second@example.com")!!)
        verify.click(R.id.verify)

        assertEquals(InitializationCompleteActivity::class.java.name, waitForStarted(wizard, 30).component!!.className)
        // Only the second address is activated, and the device's admin and association follow it
        // rather than the first registration.
        assertEquals(CloudService.ACTIVE, cloud.status("second@example.com"))
        assertEquals("second@example.com", StandIns.device!!.cloudAdmin)
        assertEquals("second@example.com", StandIns.device!!.associatedAccount)
    }

    /** The verification page of a newly registered [email], on a wizard opened at the cloud step. */
    private fun verificationPage(wizard: InitWizardActivity, email: String): View {
        // The account is submitted with a matching confirmation, so the wizard moves straight on
        // to the verification page.
        cloudPage(wizard) { waitForPage<CloudAssociationOptionFragment>(wizard).view!!.click(R.id.button_not_have_id) }
            .submit(email, "Newpass123", "Newpass123")
        return waitForPage<EmailVerificationFragment>(wizard).view!!
    }

    @Test
    fun aFailedResendGivesTheResendLinkBack() {
        val resend = verificationPage(openWizard(pendingAt(3)), "first@example.com").findViewById<TextView>(R.id.resend)
        // With the cloud stopped the resend request fails, and the link must become clickable
        // again instead of staying disabled.
        StandIns.cloud!!.stop()
        resend.performClick()
        waitFor("the resend link back") { resend.isClickable }
    }

    @Test
    fun leavingTheCloudPagesWhileTheirRequestsRunEndsTheRequestsQuietly() {
        // A controller rather than a bare activity is kept so that the test can drive the wizard
        // through pause, stop and destroy.
        var wizard = wizardController(pendingAt(3))
        cloudPage(wizard.get()) { waitForPage<CloudAssociationOptionFragment>(wizard.get()).view!!.click(R.id.button_have_id) }
            .submit("owner@example.com", "Cloudpass1")
        // The loading dialog with the setting-cloud-admin text shows that the request is in
        // flight.
        waitFor("the cloud admin being set") {
            ShadowDialog.getLatestDialog().run { isShowing && findViewById<TextView>(R.id.text)?.text.toString() == app.getString(R.string.ambermanager_loading_setting_ca) }
        }
        // Polls every 20 ms with no limit, so that the destroy below lands after the device has
        // acted but before the page handles the reply.
        while (StandIns.device!!.cloudAdmin == null) Thread.sleep(20) // set; the page has not had the answer yet
        wizard.pause().stop().destroy()
        // The request must still end and drop its loading dialog after the wizard is gone.
        waitForLoadingEnd("the cloud admin")

        wizard = wizardController(pendingAt(3))
        // The second half does the same for a resend and a verification, both started and then
        // left by destroying the wizard.
        val verify = verificationPage(wizard.get(), "first@example.com")
        val resend = verify.findViewById<TextView>(R.id.resend)
        resend.performClick()
        verify.edit(R.id.verification_code_editext, "wrong")
        verify.click(R.id.verify)
        wizard.pause().stop().destroy()
        // Each check advances the main looper by one second so the countdown and any pending
        // callbacks run; the wait ends only when the resend link is back and no dialog is showing.
        waitFor("the resend and the verification") {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            resend.isClickable && !ShadowDialog.getLatestDialog().isShowing
        }
    }

    @Test
    fun theAccountStatusPicksTheDialog() {
        // Messages are taken from the front with removeAt, so each status must show exactly one
        // dialog, and in call order.
        val shown = mutableListOf<CharSequence>()
        // Only showAlertDialog records anything; every other dialog call is a no-op so the
        // inspections run without a screen.
        val owner = object : DialogOwner {
            override val currentContext: Context get() = app
            override fun showAlertDialog(title: CharSequence, message: CharSequence, okListener: View.OnClickListener?, okText: CharSequence?,
                cancelListener: View.OnClickListener?, cancelText: CharSequence?, priority: CustomDialog.Priority) = null.also { shown.add(message) }
            override fun dismissCommonDialog() {}
            override fun dismissLoadingDialog() {}
            override fun showCustomDialog(layout: Int, priority: CustomDialog.Priority, isCancelable: Boolean) = null
            override fun showInfoDialog(title: CharSequence, message: CharSequence, priority: CustomDialog.Priority) = null
            override fun showLoadingDialog(message: CharSequence) {}
        }
        val after = object : AfterInterface {
            override fun onFinishCloudBehavior(account: String, password: String, type: CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus) {}
            override fun onGetError(errorDescription: String, errorCode: AfterInterface.ErrorCode) {}
        }
        // The three message ids are destructured so the tables below can share them.
        val (notExisted, existed, statusError) = listOf(R.string.ambermanager_dialogc_account_notexisted,
            R.string.ambermanager_dialogc_ac_existed, R.string.ambermanager_dialogc_status_error)
        // For login, NOT_EXIST and NOT_ACTIVE both give the not-existed message, PWD_ERROR gives
        // the password error, and a status outside the list, here empty, gives the status error.
        for ((status, message) in listOf("NOT_EXIST" to notExisted, "NOT_ACTIVE" to notExisted, "PWD_ERROR" to R.string.ambermanager_dialogc_pwd_err, "" to statusError)) {
            CloudAddress.runLoginInspect(WeakReference(owner), null, null, "a@example.com", "Abcdefg1", status, after)
            // The assert message names the flow and status, so a failure shows which row broke.
            assertEquals("login $status", app.getString(message), shown.removeAt(0))
        }
        // For registration, ACTIVE and PWD_ERROR both mean the address already has an account.
        for ((status, message) in listOf("ACTIVE" to existed, "PWD_ERROR" to existed, "" to statusError)) {
            CloudAddress.runRegisterInspect(WeakReference(owner), "a@example.com", "Abcdefg1", status, after)
            assertEquals("register $status", app.getString(message), shown.removeAt(0))
        }
    }

    @Test
    fun errorIdsMapToMessages() {
        // Each handler has its own fallback for an unknown ID: handle gives the internal-error
        // message and handleRegister the send-mail failure. handleActive matches only the
        // bracketed ID, so the bare ID falls to the database failure.
        val cases = listOf(
            CloudErrorHandler.handle(app, "CloudNameInUsed") to R.string.ambermanager_all_cloud_name_inused,
            CloudErrorHandler.handle(app, "NoSuchError") to R.string.ambermanager_all_cloud_service_internal_error,
            CloudErrorHandler.handleRegister(app, "CloudAccountSimilarExist") to R.string.ambermanager_new_registration_error_similar,
            CloudErrorHandler.handleRegister(app, "NoSuchError") to R.string.ambermanager_dialogc_send_vcmail_fail,
            CloudErrorHandler.handleActive(WeakReference(app), "[ActivationTokenInvalid]") to R.string.ambermanager_active_token_invalid,
            CloudErrorHandler.handleActive(WeakReference(app), "ActivationTokenInvalid") to R.string.ambermanager_active_database_fail)
        for ((message, expected) in cases) assertEquals(app.getString(expected), message)
    }
}
