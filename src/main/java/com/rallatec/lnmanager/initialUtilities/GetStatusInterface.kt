/*
 * Callbacks through which cloud status results, errors and unbind success reach the implementer.
 */
package com.rallatec.lnmanager.initialUtilities

interface GetStatusInterface {
    fun onGetError(errorDescription: String)
    fun backToSystemTab()
    fun unbindCloudAdminSuccess()
    fun getCloudAccountStatus(accountStatus:String, account: String, password: String)
}
