/*
 * Checks the splash's timed hand-off while Robolectric's main looper is paused: nothing starts at
 * 2 s, Intro starts by 3 s, and Intro's setup button starts Welcome. The second test recreates the
 * splash one second in, as a rotation does. It then checks that exactly one Intro start is queued
 * once the rest of the delay has passed.
 */
package com.rallatec.lnmanager

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashOpensIntroAfterThreeSecondsAndSetupOpensWelcome() {
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2_000, TimeUnit.MILLISECONDS)
        // nextStartedActivity takes the queued intent off the queue, so null here means nothing
        // started by the 2 s mark.
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        val intro = shadowOf(splash).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intro.component?.className)

        val introActivity = Robolectric.buildActivity(IntroActivity::class.java, intro).setup().get()
        introActivity.findViewById<Button>(R.id.button_intro_setup).performClick()
        assertEquals(WelcomeActivity::class.java.name, shadowOf(introActivity).nextStartedActivity.component?.className)
    }

    @Test
    fun splashTurnedDuringTheDelayOpensIntroOnce() {
        val splash = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        splash.recreate()
        ShadowLooper.idleMainLooper(3_000, TimeUnit.MILLISECONDS)
        assertEquals(IntroActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity?.component?.className)
        // This second read is null only if no further start was queued, so a timer left running by
        // both splash instances would fail here.
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }
}
