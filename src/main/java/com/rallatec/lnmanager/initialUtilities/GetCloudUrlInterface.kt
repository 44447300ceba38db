/*
 * Single-method callback that hands a cloud URL string to its implementer.
 */
package com.rallatec.lnmanager.initialUtilities

interface GetCloudUrlInterface {

    fun onGetUrl(cloudUrl:String)

}
