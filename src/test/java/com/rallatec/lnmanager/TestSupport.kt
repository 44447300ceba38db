package com.rallatec.lnmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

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

/** Waits until [activity] starts another activity, and returns that intent. */
fun waitForStarted(activity: Activity, seconds: Int = 20): Intent {
    var intent: Intent? = null
    waitFor("an activity started by ${activity.javaClass.simpleName}", seconds) {
        intent = shadowOf(activity).nextStartedActivity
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
