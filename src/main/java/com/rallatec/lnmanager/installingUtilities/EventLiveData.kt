package com.rallatec.lnmanager.installingUtilities

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer

/**
 * LiveData of events: an EventObserver notes when it starts observing, so the last (sticky) event
 * that was set before it is not delivered to it again.
 */
open class EventLiveData<T> : MutableLiveData<T>() {
    override fun observe(owner: LifecycleOwner, observer: Observer<T>) {
        (observer as? EventObserver<*>)?.onStartingObserve()
        super.observe(owner, observer)
    }
}
