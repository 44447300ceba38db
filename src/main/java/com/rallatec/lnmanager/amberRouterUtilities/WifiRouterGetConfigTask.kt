/*
 * Runs a blocking Wi-Fi config read for one band in the background and returns its CommandResult
 * to NetworkAsyncTask.
 */
package com.rallatec.lnmanager.amberRouterUtilities

class WifiRouterGetConfigTask (callback: Router.AsyncCallback, private val router: WifiRouter, private val band: WifiRouter.RadioBand) : Router.NetworkAsyncTask(callback) {
    override fun doInBackground(vararg params: Void?): Router.CommandResult = router.getWifiConfig(band)
}
