/*
 * Callback reporting only whether getting a notification list succeeded.
 */
package com.rallatec.lnmanager.advancedPages

interface GetNotificationListInterface {
    fun onGet(success: Boolean)
}
