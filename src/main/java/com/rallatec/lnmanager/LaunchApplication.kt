/*
 * Sets up Instabug bug reporting, opened by shaking the device, when the process starts, and keeps
 * the application context in a companion property for code without a Context.
 */
package com.rallatec.lnmanager

import android.app.Application
import android.content.Context
import com.instabug.library.Instabug
import com.instabug.library.invocation.InstabugInvocationEvent

class LaunchApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
            .setInvocationEvents(InstabugInvocationEvent.SHAKE)
            .build()


        context = applicationContext
    }

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException; the
         * private setter leaves assignment to this class alone.
         */
        lateinit var context: Context
            private set
    }
}
