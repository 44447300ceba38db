/*
 * Callback that receives a notification count to show.
 */
package com.rallatec.lnmanager.advancedUtilities

interface NotificationInterface {
    fun setNotificationNumber(count: Int)
}
