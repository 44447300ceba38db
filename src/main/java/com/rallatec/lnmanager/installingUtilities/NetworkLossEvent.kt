/*
 * Sends a network-loss reason to observers as an Event, setting the value directly on the main
 * thread and posting it from any other thread.
 */
package com.rallatec.lnmanager.installingUtilities

import android.os.Looper
import android.util.Log
import com.rallatec.lnmanager.debugMsg

object NetworkLossEvent: EventLiveData<Event<String>>() {
    fun notify(reason: String) {
        debugMsg(Log.VERBOSE, "NetworkLossEvent: $reason")
        val event = Event(reason)
        if (Looper.getMainLooper().isCurrentThread) {
            value = event
        } else {
            postValue(event)
        }
    }
}
