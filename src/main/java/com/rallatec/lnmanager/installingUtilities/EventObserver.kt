package com.rallatec.lnmanager.installingUtilities

import android.arch.lifecycle.Observer

/**
 * An Observer for events
 * It need the time when setting observer to judge whether content is too old
 */
abstract class EventObserver<T: Any> : Observer<Event<T>> {
    var observeTime : Long = 0L

    fun onStartingObserve(){
        if(observeTime == 0L){
            observeTime = System.currentTimeMillis()
        }
    }

    override fun onChanged(event: Event<T>?) {
        if(event != null && event.timestamp > observeTime){
            onEventTriggered(event)
        }
    }

    abstract fun onEventTriggered(event : Event<T>)
}
