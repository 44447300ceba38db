package com.rallatec.lnmanager

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.rallatec.lnmanager.advancedPages.LoginStorageFragment
import com.rallatec.lnmanager.advancedPages.SystemGroupFragment
import com.rallatec.lnmanager.advancedPages.SystemTabFragment
import com.rallatec.lnmanager.initialPages.CloudAssociationOptionFragment
import com.rallatec.lnmanager.initialPages.DecryptVolumeFragment
import com.rallatec.lnmanager.initialPages.SetAdminPasswordFragment
import com.rallatec.lnmanager.initialPages.SetAmberNameFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.DeviceSettings
import stubs.StandIns

/**
 * The Robolectric application, used for strings, intents and the validators that take a context.
 */
internal val app get() = RuntimeEnvironment.getApplication()

/** A device waiting in the wizard at [step] (above 1: its name and volume are done). */
internal fun pendingAt(step: Int) = DeviceSettings.wizardPending().copy(wizardStep = step, name = "MyAmberHome", volume = true)

/** Opens the wizard as the storage login does (a plain intent), on a device in [device]'s state. */
internal fun openWizard(device: DeviceSettings): InitWizardActivity = wizardController(device).get()

/** [openWizard]'s activity with its controller, which leaves it as the user does. */
internal fun wizardController(device: DeviceSettings): ActivityController<InitWizardActivity> {
    StandIns.start(device)
    loginAsAdmin()
    // setup() drives the activity through create, start and resume. The controller is returned so
    // callers can move it further through its lifecycle.
    return Robolectric.buildActivity(InitWizardActivity::class.java, Intent(app, InitWizardActivity::class.java)).setup()
}

/** Waits until the latest dialog, a page's loading dialog, is closed. */
internal fun waitForLoadingEnd(what: String, seconds: Int = 20) = waitFor(what, seconds) { ShadowDialog.getLatestDialog()?.isShowing == false }

/** Waits until the page shown in the activity's container is a [T]. */
internal inline fun <reified T : Fragment> waitForPage(activity: FragmentActivity, seconds: Int = 20): T {
    // Polled because pages change only after device answers arrive on background threads.
    waitFor("page ${T::class.java.simpleName}", seconds) { activity.supportFragmentManager.findFragmentById(R.id.container) is T }
    // Read again after the wait; the main looper has not run since the check passed, so the cast
    // holds.
    return activity.supportFragmentManager.findFragmentById(R.id.container) as T
}

internal fun View.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)
internal fun View.click(id: Int) = findViewById<View>(id).performClick()
/**
 * Checks only the view's own visibility, unlike UsersJobTest's shown, which uses isShown and so
 * also depends on parent views.
 */
internal fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

@RunWith(RobolectricTestRunner::class)
class WizardJobTest {
    @After
    fun tearDown() {
        // The unlock tests set this static to true, and it survives into later tests unless reset.
        AdvancedSettingsActivity.isVolumeEncrypted = false
        StandIns.stop()
    }

    /** The Storage tab's admin login, as the user does it; returns the tab's group fragment. */
    private fun storageLogin(): Pair<ActivityController<AdvancedSettingsActivity>, SystemGroupFragment> {
        GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
        val advanced = Robolectric.buildActivity(AdvancedSettingsActivity::class.java).setup()
        // single() fails the test if the screen holds no group fragment or more than one.
        val group = advanced.get().supportFragmentManager.fragments.filterIsInstance<SystemGroupFragment>().single()
        // The group shows the login as a child fragment only once it has loaded, hence the wait.
        waitFor("the storage login") { group.childFragmentManager.fragments.firstOrNull() is LoginStorageFragment }
        group.childFragmentManager.fragments.first().view!!.apply { edit(R.id.password_editext, "admin1234"); click(R.id.login) }
        return advanced to group
    }

    /** The name page once its settings are loaded (Next enabled); returns its view. */
    private fun loadedNamePage(wizard: InitWizardActivity) = waitForPage<SetAmberNameFragment>(wizard).view!!
        .also { page -> waitFor("the page's settings") { page.findViewById<View>(R.id.next).isEnabled } }

    @Test
    fun storageLoginWithPendingSetupOpensTheWizardAtTheDevicesStep() {
        StandIns.start(DeviceSettings.wizardPending())
        // The login finds the setup still pending and starts the wizard; its intent is opened by
        // hand below.
        val intent = waitForStarted(storageLogin().first.get())
        assertEquals(InitWizardActivity::class.java.name, intent.component!!.className)
        val name = loadedNamePage(open<InitWizardActivity>(intent).get()).findViewById<EditText>(R.id.amber_name_editext)
        // The prefilled name must be Amber- followed by six upper-case hexadecimal characters.
        assertTrue(name.text.toString(), Regex("Amber-[0-9A-F]{6}").matches(name.text))
    }

    @Test
    fun nameTheDeviceAndCreateItsVolume() {
        val wizard = openWizard(DeviceSettings.wizardPending())
        val page = loadedNamePage(wizard)
        val name = page.findViewById<EditText>(R.id.amber_name_editext)
        for (rejected in listOf("abc", "Amber-1", "A".repeat(33), "   Amber-1   ")) { // 8 to 32 characters, trimmed
            name.setText(rejected)
            page.click(R.id.next)
            assertTrue(rejected, page.shown(R.id.amber_name_editext_check_rule_try_again))
        }
        // The last rejected value, with spaces around Amber-1, reads back trimmed, so the field's
        // text itself was trimmed.
        assertEquals("Amber-1", name.text.toString())
        page.click(R.id.use_system_generated)
        // A generated name is Amber- plus six characters, 12 in all. It arrives asynchronously,
        // hence the wait.
        waitFor("a generated name") { name.text.startsWith("Amber-") && name.text.length == 12 }
        // Amber-01 is exactly 8 characters, the shortest length accepted.
        name.setText("Amber-01")
        page.click(R.id.next)
        assertFalse(page.shown(R.id.amber_name_editext_check_rule_try_again))
        // The wait allows up to 60 s for naming and volume creation before the password page
        // shows.
        waitForPage<SetAdminPasswordFragment>(wizard, 60)
        val device = StandIns.device!!
        assertEquals("Amber-01", device.name)
        assertTrue(device.volumeExists())
        // Polled, because the step may be recorded after the next page already shows.
        waitFor("step 2 recorded") { device.wizardStep == 2 }
    }

    @Test
    fun aFailedVolumeCreationIsShownUntilTheUserClosesIt() {
        val wizard = openWizard(DeviceSettings.wizardPending().copy(disk2 = "Broken"))
        loadedNamePage(wizard).click(R.id.next)
        // The failure dialog stays until OK is tapped. Only then is the name page checked again,
        // with no volume made.
        waitForDialog(app.getString(R.string.ambermanager_naming_amber_fail_explanation), 60).findViewById<View>(R.id.ok).performClick()
        waitForPage<SetAmberNameFragment>(wizard)
        assertFalse(StandIns.device!!.volumeExists())
    }

    @Test
    fun setTheAdminPassword() {
        val wizard = openWizard(pendingAt(2))
        val page = waitForPage<SetAdminPasswordFragment>(wizard).view!!
        // weakpass has neither an upper-case letter nor a digit, so the rule hint shows.
        page.edit(R.id.password_editext, "weakpass")
        page.click(R.id.next)
        assertTrue(page.shown(R.id.password_check_rule_try_again))
        page.edit(R.id.password_editext, "Newpass123")
        // The confirmation differs in the last digit, so the confirm hint is expected.
        page.edit(R.id.confirm_password_editext, "Newpass124")
        page.click(R.id.next)
        assertTrue(page.shown(R.id.confirm_password_check_rule_try_again))
        page.edit(R.id.confirm_password_editext, "Newpass123")
        page.click(R.id.next)
        waitForPage<CloudAssociationOptionFragment>(wizard)
        assertEquals("Newpass123", StandIns.device!!.users()["admin"])
    }

    @Test
    fun pastTheLastStepTheCompletionPageMarksTheSetupDoneAndItsTilesOpenTheNextPlaces() {
        val wizard = openWizard(pendingAt(4))
        // At step 4 the wizard shows no page: it starts the completion page and finishes itself.
        val intent = waitForStarted(wizard)
        assertTrue(wizard.isFinishing)
        val device = StandIns.device!!
        val done = open<InitializationCompleteActivity>(intent).get()
        fun tile(id: Int) = done.findViewById<View>(id).performClick().let { shadowOf(done).nextStartedActivity }
        val store = tile(R.id.finish_life_block)
        waitFor("the setup marked done") { device.initialDone && device.unreadNotifications().isEmpty() && device.wizardStep == 1 }
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Only the ending id parameter of the URI is checked, not its scheme or host.
        assertTrue(store.dataString!!.endsWith("id=com.latticeworkinc.amberone"))
        val router = tile(R.id.finish_router_block)
        assertEquals(AdvancedSettingsActivity::class.java.name, router.component!!.className)
        // The router tile passes ROUTER under this extra key; the storage tile below passes no
        // extra at all.
        assertEquals(InitializationCompleteActivity.WantedFunctionInAdvancedPage.ROUTER, router.getSerializableExtra("Wanted Function In Advanced Page"))
        val system = tile(R.id.finish_storage_block)
        assertEquals(AdvancedSettingsActivity::class.java.name, system.component!!.className)
        assertFalse(system.hasExtra("Wanted Function In Advanced Page"))
        shadowOf(app).checkActivities(true) // a phone with neither the store app nor a browser: the tile does nothing
        // With checkActivities on, an intent that no activity resolves is not recorded, so there
        // is no view intent here; the result may even be null.
        assertNotEquals(Intent.ACTION_VIEW, tile(R.id.finish_life_block)?.action)
    }

    @Test
    fun unlockTheEncryptedVolumeAfterTheStorageLogin() {
        // The passphrase includes a non-ASCII character, so it must reach the device unchanged to
        // unlock.
        StandIns.start(DeviceSettings(volumeEncrypted = true, volumePassphrase = "clé-du-volume"))
        AdvancedSettingsActivity.isVolumeEncrypted = true // what the device detection found ("staged")
        val group = storageLogin().second
        waitFor("the unlock page") { group.childFragmentManager.fragments.firstOrNull() is DecryptVolumeFragment }
        val page = group.childFragmentManager.fragments.first().view!!
        page.edit(R.id.password_editext, "not-the-pass")
        page.click(R.id.decrypt)
        // A wrong passphrase shows the failure toast, and the unlock page stays.
        waitFor("the unlock failure") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ambermanager_volume_decrypt_unlock_fail) }
        page.edit(R.id.password_editext, "clé-du-volume")
        page.click(R.id.decrypt)
        // After the correct passphrase, the group replaces the unlock page with the dashboard; up
        // to 40 s is allowed.
        waitFor("the system dashboard", 40) { group.childFragmentManager.fragments.firstOrNull() is SystemTabFragment }
        // The successful unlock clears the static flag.
        assertFalse(AdvancedSettingsActivity.isVolumeEncrypted)
    }

    /** Logs in to an encrypted device's storage and taps decrypt with its passphrase. */
    private fun startUnlock(): ActivityController<AdvancedSettingsActivity> {
        StandIns.start(DeviceSettings(volumeEncrypted = true))
        AdvancedSettingsActivity.isVolumeEncrypted = true
        val (advanced, group) = storageLogin()
        waitFor("the unlock page") { group.childFragmentManager.fragments.firstOrNull() is DecryptVolumeFragment }
        group.childFragmentManager.fragments.first().view!!.apply { edit(R.id.password_editext, "volume-pass"); click(R.id.decrypt) }
        return advanced
    }

    @Test
    fun anUnlockWhoseDeviceStopsAnsweringEndsInFailure() {
        startUnlock()
        waitFor("the volume unlocked") { StandIns.device!!.volumeUnlocked() }
        StandIns.device!!.stop()
        // Up to 90 s is allowed for the unanswered requests to give up and show the failure toast.
        waitFor("the unlock failure", 90) { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ambermanager_volume_decrypt_unlock_fail) }
    }

    @Test
    fun leavingAPageWhileItsRequestRunsEndsTheRequestQuietly() {
        // The screen is destroyed while the unlock runs. The loading dialog must still close and
        // the flag must still be cleared.
        startUnlock().pause().stop().destroy()
        waitForLoadingEnd("the unlock", 40)
        assertFalse(AdvancedSettingsActivity.isVolumeEncrypted)

        var wizard = wizardController(DeviceSettings.wizardPending())
        val name = loadedNamePage(wizard.get()).apply { click(R.id.next) }.findViewById<EditText>(R.id.amber_name_editext).text.toString()
        while (StandIns.device!!.name != name) Thread.sleep(20) // named; the page has not had the answer yet
        // Destroyed after the device has acted but before the answer arrives; the loading dialog
        // must still end.
        wizard.pause().stop().destroy()
        waitForLoadingEnd("the naming")

        wizard = wizardController(pendingAt(2))
        fun submitPassword() = waitForPage<SetAdminPasswordFragment>(wizard.get()).view!!
            .apply { edit(R.id.password_editext, "Newpass123"); edit(R.id.confirm_password_editext, "Newpass123"); click(R.id.next) }
        submitPassword()
        wizard.pause().stop() // the user switches to another app, then comes back
        waitForLoadingEnd("the password")
        // Back in the foreground, the answer that came while the wizard was stopped still moves it
        // to the next page.
        wizard.start().resume()
        waitForPage<CloudAssociationOptionFragment>(wizard.get())
        // A fresh wizard at step 2, this time destroyed mid-request. The password must still reach
        // the device.
        wizard = wizardController(pendingAt(2))
        submitPassword()
        wizard.pause().stop().destroy()
        waitForLoadingEnd("the password")
        assertEquals("Newpass123", StandIns.device!!.users()["admin"])
    }

    @Test
    fun passwordsNeed8To32AllowedCharactersWithDigitUpperAndLower() {
        val field = EditText(app)
        // The cases sit at the edges: 32 characters pass and 33 fail, and 7 fail. One case each
        // lacks an upper-case letter, a lower-case letter or a digit, and one contains a space.
        val cases = mapOf("Abcdefg1" to true, "Abc!@#\$%^&*()_+-=/\\.1" to true, "Ab1" + "x".repeat(29) to true,
            "Ab1" + "x".repeat(30) to false, "Abcdef1" to false, "abcdefg1" to false, "ABCDEFG1" to false, "Abcdefgh" to false, "Abcdef 1" to false)
        for ((password, valid) in cases) {
            field.setText(password)
            assertEquals(password, valid, GeneralFunctionsVariables.isLocalPasswordValid(field, TextView(app), app))
            // The cloud password validator must give the same verdict as the local one on every
            // case.
            assertEquals(password, valid, GeneralFunctionsVariables.isCloudAccountPasswordValid(field, TextView(app), app))
        }
    }
}
