/*
 * Callback that reports whether deleting an invite succeeded.
 */
package com.rallatec.lnmanager.advancedUtilities

internal interface DeleteInviteInterface {
    fun onFinish(success: Boolean)
}
