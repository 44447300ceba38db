/*
 * Callback that receives system health, the cloud admin name and the user count for display.
 */
package com.rallatec.lnmanager.advancedUtilities

internal interface SystemInfoInterface {
    fun setHealthText(systemHealth: Int?)

    fun setCloudAdmin(cloudAdmin: String)

    fun setUsers(number: String)
}
