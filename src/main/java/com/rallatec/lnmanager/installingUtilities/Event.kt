package com.rallatec.lnmanager.installingUtilities

/**
 * Create an event class, each event can be only handled once
 */
open class Event<out T:Any>(private val content : T) {
    val timestamp = System.currentTimeMillis()

    private var hasBeenHandled = false

    /**
     * Returns the content and prevents its use again
     */
    fun getContentIfNotHandled(): T?{
        return if (hasBeenHandled){
            null
        }
        else{
            hasBeenHandled = true
            content
        }
    }
}
