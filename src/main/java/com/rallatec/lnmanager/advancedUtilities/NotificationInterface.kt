package com.rallatec.lnmanager.advancedUtilities

internal interface NotificationInterface {
    /**
     * Receives the count to show as the notification number.
     */
    fun setNotificationNumber(count: Int)
}
