/*
 * Callback told when a notification table task finishes and whether it succeeded.
 */
package com.rallatec.lnmanager.advancedPages

interface GetNotificationTableInterface {
    fun onFinish(success: Boolean)
}
