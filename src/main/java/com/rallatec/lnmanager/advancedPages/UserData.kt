/*
 * Serializable record of one user's account, cloud link, type and admin flag.
 */
package com.rallatec.lnmanager.advancedPages

import java.io.Serializable

data class UserData(val username: String, val cloudAccount: String, val accountDescription: String, val userType: UserType, val isAdministrator: Boolean) : Serializable
