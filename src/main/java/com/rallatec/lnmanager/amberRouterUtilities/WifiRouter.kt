/*
 * Serves as the base Wi-Fi router type, reading one band's configuration and writing both bands in
 * a single call. Each operation has a blocking form and an asynchronous form. Here the blocking
 * open methods return an empty CommandResult. The async forms wrap them in tasks on AsyncTask's
 * serial executor, so queued requests run one after another, and each task takes the caller's
 * AsyncCallback. The open string keys and values stay empty unless overridden.
 */
package com.rallatec.lnmanager.amberRouterUtilities

import android.os.AsyncTask

open class WifiRouter : Router() {
    enum class RadioBand {
        BAND_2G,
        BAND_5G
    }
    data class WifiConfig (
        var enable: Boolean,
        var ssid: String,
        var password: String
    ) {
        /**
         * Returns true only when all three fields match exactly.
         */
        fun isTheSameConfig(enable: Boolean, ssid: String, password: String): Boolean {
            return (enable == this.enable) && (ssid == this.ssid) && (password == this.password)
        }
    }

    open fun getWifiConfig(band: RadioBand): CommandResult = CommandResult()
    /**
     * Either band's config may be null, and each nullable is passed through unchanged.
     */
    open fun setWifiConfig(wifiConfig2g: WifiConfig?, wifiConfig5g: WifiConfig?): CommandResult = CommandResult()

    fun getWifiConfig(band: RadioBand, handler: AsyncCallback) {
        // The serial executor runs this task only after any earlier task queued on it has
        // finished.
        WifiRouterGetConfigTask(handler, this, band).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    fun setWifiConfig(wifiConfig2g: WifiConfig?, wifiConfig5g: WifiConfig?, handler: AsyncCallback) {
        WifiRouterSetConfigTask(handler, this, wifiConfig2g, wifiConfig5g).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    //region Amber-common data items

    open val strApiWifiGet: String = ""
    open val strApiWifiSet: String = ""
    open val strWifiGetOk2G: String = ""
    open val strWifiGetParam2G: String = ""
    open val strWifiGetOk5G: String = ""
    open val strWifiGetParam5G: String = ""
    open val strWifiKeySsid: String = ""
    open val strWifiKeyPassword: String = ""
    open val strWifiKeyConfig: String = ""
    open val strWifiKeyCipher: String = ""
    open val strWifiKeyGetParam: String = ""
    open val strWifiKeyRadioOff2G: String = ""
    open val strWifiKeyRadioOff5G: String = ""
    open val strWifiKeySecurityMode: String = ""
    open val strWifiResultFailed: String = ""
    open val strWifiResultOk: String = ""
    open val strWifiSecurityModeWpa2psk: String = ""
    open val strWifiConfig2g: String = ""
    open val strWifiConfig5g: String = ""
    open val strWifiCipherTkipAes: String = ""
    open val strWifiCipherAes: String = ""
    //endregion
}
