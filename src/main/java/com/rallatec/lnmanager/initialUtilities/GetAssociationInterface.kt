/*
 * Single-method callback that hands a cloud account string to its implementer.
 */
package com.rallatec.lnmanager.initialUtilities

interface GetAssociationInterface {

    fun onGet(cloudAccount:String)
}
