/*
 * Tracks whether a nested fragment is visible, starting from its parent's userVisibleHint.
 * onResume, onPause and setUserVisibleHint (only while resumed) call onShow or onHide, which keep
 * userVisible current. onNetworkLoss reads userVisible so hidden fragments raise no alert.
 */
package com.rallatec.lnmanager

import android.os.Bundle
import android.util.Log

import com.rallatec.lnmanager.installingUtilities.Event

open class CustomChildFragment : CustomFragment() {
    protected var userVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        parentFragment?.run { this@CustomChildFragment.userVisibleHint = this.userVisibleHint }
        userVisible = userVisibleHint
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) onShow()
    }

    override fun onPause() {
        super.onPause()
        if (userVisibleHint) onHide()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When not resumed, the hook waits for onResume or onPause instead.
        if (isResumed) {
            if (isVisibleToUser) {
                onShow()
            } else {
                onHide()
            }
        }
    }

    protected open fun onShow() {
        userVisible = true
        debugMsg(Log.INFO, "${this::class.java.simpleName} shown")
    }

    protected open fun onHide() {
        userVisible = false
        debugMsg(Log.DEBUG, "${this::class.java.simpleName} hidden")
    }

    override fun onNetworkLoss(event: Event<String>) {
        // Hidden fragments never call getContentIfNotHandled, so they do not consume the event.
        if (userVisible) {
            handleNetworkLoss(event)
        }
    }
}
