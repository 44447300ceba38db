package com.rallatec.lnmanager

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.StandIns

/**
 * The app's background work runs on real threads and reports back through the main looper:
 * keep running the main looper until [done] holds, or fail after [seconds].
 */
fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Waits until [activity] starts another activity (not the system's permission prompt), and returns that intent. */
fun waitForStarted(activity: Activity, seconds: Int = 20): Intent {
    var intent: Intent? = null
    waitFor("an activity started by ${activity.javaClass.simpleName}", seconds) {
        intent = shadowOf(activity).nextStartedActivity?.takeIf { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        intent != null
    }
    return intent!!
}

/** Opens the activity an intent names, as the system would. */
fun <T : Activity> open(intent: Intent): ActivityController<T> {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(type, intent).setup()
}

/**
 * What the storage admin login leaves behind (LoginStorageFragment, POST /api/auth/auth): the
 * connected device's address and the session token every later device call carries.
 */
fun loginAsAdmin(password: String = "admin1234") {
    GeneralFunctionsVariables.connectedAmberIp = StandIns.DEVICE
    val reply = NetworkRequestFunctions.sendRequest(
        NetworkRequestFunctions.buildRequestUrl("http://", StandIns.DEVICE, "80", "/api/auth/auth"),
        JSONObject().put("username", "admin").put("password", password), "POST", JSONObject(), 10000)
    GeneralFunctionsVariables.authCode = JSONObject(reply).getJSONObject("data").getString("access_token")
}

/** Waits until the app's text dialog (text_with_cancel_ok_dialog) shows [message], and returns it. */
fun waitForDialog(message: String, seconds: Int = 20): Dialog {
    var dialog: Dialog? = null
    waitFor("a dialog saying '$message'", seconds) {
        dialog = ShadowDialog.getLatestDialog()
        dialog?.isShowing == true && dialog?.findViewById<TextView>(R.id.description)?.text?.toString() == message
    }
    return dialog!!
}

/** Announces [devices] on the phone's LAN, which answers once started; stop the result after the test. */
fun announce(vararg devices: stubs.AmberDevice): stubs.LanDiscovery {
    val lan = stubs.LanDiscovery()
    devices.forEach { val txt = it.txtRecord(); lan.announce(txt.getValue("hostname"), it.address, txt) }
    return lan
}

/** Waits until the device list's search (its "searching" dialog) ends. */
fun waitForSearchEnd() = waitFor("the search to end", 30) { ShadowDialog.getLatestDialog()?.isShowing == false }

/**
 * Opens the device list without a previous search: it searches, and [lan] answers once the list is first
 * drawn, as a LAN answers later than that (the search fills the list's rows from its own thread, which
 * the ListView refuses in the middle of a drawing); this waits for the end.
 */
fun searchedDeviceList(lan: stubs.LanDiscovery): AmberListActivity {
    val list = Robolectric.buildActivity(AmberListActivity::class.java).setup().get()
    lan.start()
    waitForSearchEnd()
    return list
}

/** The device names the list's rows show. */
fun listedNames(list: AmberListActivity): List<String> {
    val rows = list.findViewById<ListView>(R.id.amber_list)
    return (0 until rows.adapter.count).map { rows.adapter.getView(it, null, rows).findViewById<TextView>(R.id.name).text.toString() }
}

/** Opens an install page as the detection does. */
fun installPage(page: GeneralFunctionsVariables.Companion.FragmentIndex, data: String? = null): android.support.v4.app.FragmentActivity =
    Robolectric.buildActivity(InstallingImageActivity::class.java, Intent()
        .putExtra("Fragment Index In Activity Bundle", page)
        .apply { if (data != null) putExtra("Data In Activity Bundle", data) }).setup().get()

/** The page (fragment) an install or router activity shows. */
val android.support.v4.app.FragmentActivity.page get() = supportFragmentManager.findFragmentById(R.id.container)

/** The user has let the app see the location (its screens then ask no permission on the way). */
fun grantLocation() = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * The logger and the FileProvider keep the first test's app folder in statics, which a new process
 * would not have: start them afresh, then initialise the logger as LaunchActivity does.
 */
fun freshLogging() {
    (debug.log.LoggerManager::class.java.getDeclaredField("loggerMap").apply { isAccessible = true }
        .get(debug.log.LoggerManager.getInstance()) as MutableMap<*, *>).clear()
    (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
    debug.log.LoggerManager.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication().filesDir.path)
}
