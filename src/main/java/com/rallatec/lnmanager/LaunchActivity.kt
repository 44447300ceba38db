package com.rallatec.lnmanager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import debug.log.LoggerManager

class LaunchActivity : Activity() {

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.launch_page)

        // Logging is set up with the app's private files directory before the delayed jump below.
        LoggerManager.getInstance().init(filesDir.path)

        // Finishing after the jump keeps Back from returning to this splash page.
        handler.postDelayed({
            // Jump to the intro page
            val intent = Intent()
            intent.setClass(this, IntroActivity::class.java)
            startActivity(intent)
            // Dispose the activity
            finish()

        }, SPLASH_TIME)
    }

    override fun onDestroy() {
        // Left or turned during the delay: the jump is dropped (a turned page posts its own).
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * The delay is in milliseconds, so 3000 is three seconds.
         */
        const val SPLASH_TIME : Long = 3000
    }
}
