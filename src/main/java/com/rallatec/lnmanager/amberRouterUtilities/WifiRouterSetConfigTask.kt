/*
 * Runs one blocking write of both band configs in the background, either of which may be null, and
 * returns its CommandResult to NetworkAsyncTask.
 */
package com.rallatec.lnmanager.amberRouterUtilities

class WifiRouterSetConfigTask(callback: Router.AsyncCallback, private val router: WifiRouter, private val wifiConfig2g: WifiRouter.WifiConfig?, private val wifiConfig5g: WifiRouter.WifiConfig?) : Router.NetworkAsyncTask(callback)  {
    override fun doInBackground(vararg params: Void?): Router.CommandResult = router.setWifiConfig(wifiConfig2g, wifiConfig5g)
}
