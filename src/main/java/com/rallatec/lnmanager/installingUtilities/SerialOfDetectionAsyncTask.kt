/*
 * Runs a chain of HTTP checks against the connected Amber on a background thread and opens the
 * screen that matches the result, with a loading dialog shown meanwhile. onPreExecute shows the
 * dialog, and doInBackground calls isInitStatusValid, which reads the init status. For an
 * uninitialized device it calls isNetworkOnAmberValid, whose probe methods run in a fixed order,
 * and whichever step settles the next screen asks serialDetectionCallback to open it. Each step
 * reports a Boolean?: true when a screen was opened or the chain stops, false on failure, null
 * when the default internet connection screen should follow. onPostExecute closes the dialog and,
 * on false, shows an error chosen from amberConnectedToNetwork.
 */
package com.rallatec.lnmanager.installingUtilities

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.InstallingImageActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterPages.AmberRouterActivity
import com.rallatec.lnmanager.amberRouterUtilities.AmberRouter
import com.rallatec.lnmanager.debugMsg
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * 檢測 Amber 的初始化與網路狀態，並導向對應的頁面。
 */
internal class SerialOfDetectionAsyncTask(
        private val weakOwner: WeakReference<DialogOwner>,
        private val isFromAmberList: Boolean
) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Captured once at construction, so serialDetectionCallback navigates from the context the
     * owner had when the task was created, even if currentContext changes later.
     */
    private val weakContext: WeakReference<Context?> = WeakReference(weakOwner.get()?.currentContext)
    private val serialDetectionCallback = SerialOfDetectionClass(weakContext)
    private lateinit var dialog: Dialog
    /**
     * Written only by isAmberConnectedToNetwork, and it stays false when that probe never runs. So
     * a failed init status request makes showErrorDialogCorrespondingly pick the no-network
     * message.
     */
    private var amberConnectedToNetwork = false

    //==============================================================================================
    // 当前Router
    private var amberRouter = AmberRouter()
    //==============================================================================================

    override fun onPreExecute() {
        super.onPreExecute()
        // No dialog is created when the owner or its context is already gone.
        weakOwner.get()?.currentContext?.run {
            dialog = Dialog(this)
            GeneralFunctionsVariables.showLoadingWaitDialog(dialog, getString(R.string.ambermanager_all_router_setting_title))
        }
    }

    override fun doInBackground(vararg params: Void): Boolean {
        // A non-null result means isInitStatusValid already opened a screen (true) or failed
        // (false); only null falls through to the internet connection step below.
        val needFinishTask = isInitStatusValid()
        if (needFinishTask != null)
            return needFinishTask
        if (isFromAmberList)
            // Request code START_INSTALLATION with the caller kept on the back stack, the same as the other
            // InstallingImageActivity routes in this class.
            serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, GeneralFunctionsVariables.Companion.FragmentIndex.INTERNET_CONNECTION, null, true, AmberListActivity.START_INSTALLATION)
        else
            serialDetectionCallback.directToFragmentWithData(GeneralFunctionsVariables.Companion.FragmentIndex.INTERNET_CONNECTION, null)
        // Returning true keeps onPostExecute from showing the error dialog.
        return true
    }

    override fun onPostExecute(success: Boolean) {
        super.onPostExecute(success)
        // The loading dialog is closed on both outcomes before any error dialog appears.
        GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        if (!success)
            showErrorDialogCorrespondingly()
    }

    //==============================================================================================
    // Check and Give Next Procedure (Detection) or Error message.
    //==============================================================================================

    /**
     * 此方法用來檢查 init status，已導向下一步則返回 true，檢查失敗則返回 false，需繼續檢測則返回 null。
     */
    private fun isInitStatusValid(): Boolean? {
        // Starts as false, so each of these ends as a failure and the error dialog: a failed
        // request, an invalid response, a lost context, or a status other than the three handled
        // ones.
        var needFinishTask: Boolean? = false
        val headers = JSONObject()
        val data = JSONObject()
        val httpResponse = NetworkRequestFunctions.HttpResponse()
        // The init status is read on port 8080, while checkVolumeEncrypt asks port 80.
        val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/system/get_init_status")
        val response = NetworkRequestFunctions.sendRequest(url, data, "POST", headers, NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse)
        if (httpResponse.success && NetworkRequestFunctions.isResponseValid(response)) {
            val status = NetworkRequestFunctions.getSuccessResponseData(response)
            if (weakOwner.get()?.currentContext != null) {
                // For example, "uninitialized" with the internet up, the download server
                // reachable, a valid certificate and no wizard mode yields null from
                // isNetworkOnAmberValid. doInBackground then opens the internet connection step.
                when (status) {
                    "uninitialized" -> {
                        needFinishTask = isNetworkOnAmberValid()
                    }
                    "initializing" -> {
                        // An installation already in progress goes straight to the image download
                        // step, passing data "true".
                        needFinishTask = true
                        if (isFromAmberList)
                            serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, GeneralFunctionsVariables.Companion.FragmentIndex.IMAGE_DOWNLOAD, "true", true, AmberListActivity.START_INSTALLATION)
                        else
                            serialDetectionCallback.directToFragmentWithData(GeneralFunctionsVariables.Companion.FragmentIndex.IMAGE_DOWNLOAD, "true")
                    }
                    "initialized" -> {
                        // False when the status request inside checkVolumeEncrypt fails and
                        // nothing is opened, so the error dialog follows.
                        needFinishTask = checkVolumeEncrypt()
                    }
                }
            }
        }
        return needFinishTask
    }

    /**
     * 此方法用來檢查 Amber 網路是否正常，若是不正常則返回 true，正常則返回 null。
     */
    private fun isNetworkOnAmberValid(): Boolean? {
        // null is the outcome once every probe has passed. Each earlier branch sets true, whether
        // it opens a screen or its request failed.
        var needFinishTask: Boolean? = null
        // One HttpResponse is shared by all probes, so each probe overwrites success and the check
        // after a call reads only that probe's own request result.
        val httpResponse = NetworkRequestFunctions.HttpResponse()
        // If the internet probe's own request fails, this branch is skipped and the download
        // server probe decides next. A later probe runs only when the earlier ones passed.
        if (!isAmberConnectedToNetwork(httpResponse) && httpResponse.success) {
            needFinishTask = true
            // isWizardMode sends a login request to the router each time it is called.
            val bundle = Bundle().apply { putBoolean("is_wizard_mode", isWizardMode()) }
            // Request code AmberRouterRequestCode; this opens only when the context is an AmberListActivity.
            serialDetectionCallback.directToActivityWithRequestCode(AmberRouterActivity::class.java, GeneralFunctionsVariables.AmberRouterRequestCode, bundle)
        } else if (!isAmberConnectedToDownloadServer(httpResponse)) {
            needFinishTask = true
            if (httpResponse.success) {
                if (isFromAmberList)
                    serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, GeneralFunctionsVariables.Companion.FragmentIndex.CONNECT_TO_DOWNLOAD_SERVER_FAIL, "true", true, AmberListActivity.START_INSTALLATION)
                else
                    serialDetectionCallback.directToFragmentWithData(GeneralFunctionsVariables.Companion.FragmentIndex.CONNECT_TO_DOWNLOAD_SERVER_FAIL, "true")
            }
        } else if (!isAmberCertificateValid(httpResponse)) {
            needFinishTask = true
            if (httpResponse.success) {
                if (isFromAmberList)
                    serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, GeneralFunctionsVariables.Companion.FragmentIndex.CERTIFICATE_ERROR, "false", true, AmberListActivity.START_INSTALLATION)
                else
                    serialDetectionCallback.directToFragmentWithData(GeneralFunctionsVariables.Companion.FragmentIndex.CERTIFICATE_ERROR, "false")
            }
        } else {
            // 已連上網路且 Amber 可以下載
            // 如果現在的網路設定是 Wizard Mode 就依照檢測經過的結果要求 DHCP
            if (isWizardMode()){
                // In wizard mode the WAN is switched to DHCP before continuing. A failed switch
                // returns false, so onPostExecute shows the error dialog, and since the internet
                // probe passed, it shows the Amber connection message.
                if (amberRouter.setWanConnectionType("DHCP", false, "").success == false) {
                    debugMsg("setWanConnectionType DHCP fail")
                    return false
                }
            }
        }
        return needFinishTask
    }

    /**
     * 在最後才會進入的檢查方法，會設定 volume 加密狀態並導向 AdvancedSettingsActivity。
     */
    private fun checkVolumeEncrypt(): Boolean {
        // Without a context nothing is requested and false is returned.
        weakOwner.get()?.currentContext?.run {
            val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/system/get_status")
            val httpHeaders = JSONObject()
            val data = JSONObject()
            val status: String
            val httpResponse = NetworkRequestFunctions.HttpResponse()
            val response = NetworkRequestFunctions.sendRequest(url, data, "POST", httpHeaders, NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse)
            if (httpResponse.success) {
                status = NetworkRequestFunctions.getSuccessResponseData(response)
                // Only the exact status "staged" marks the volume as encrypted. The flag is a
                // static on AdvancedSettingsActivity and is also passed as the screen's data
                // string below.
                AdvancedSettingsActivity.isVolumeEncrypted = status.isNotEmpty() && status == "staged"
                // The retain flag is isFromAmberList, so outside the Amber list flow the current
                // activity is finished after AdvancedSettingsActivity opens.
                serialDetectionCallback.directToActivityWithData(AdvancedSettingsActivity::class.java, null, AdvancedSettingsActivity.isVolumeEncrypted.toString(), isFromAmberList)
                return true
            }
        }
        return false
    }

    /**
     * Probe 方法，判斷 Amber 是否已連上網路。
     * @return 是否已連上網路，檢查時有遇到錯誤的話也會返回。
     */
    private fun isAmberConnectedToNetwork(httpResponse: NetworkRequestFunctions.HttpResponse): Boolean{
        weakOwner.get()?.currentContext?.run {
            var isConnected = false
            val data = JSONObject()
            // The Amber is asked about its public connection using this hostname.
            data.put("hostname", "google.com")
            var url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/setup/get_public_conn")
            val headers = JSONObject()
            var response = NetworkRequestFunctions.sendRequest(url, data, "POST", headers, NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse)
            if (httpResponse.success) {
                isConnected = (NetworkRequestFunctions.isResponseValid(response)
                        && NetworkRequestFunctions.getSuccessResponseData(response) == "up")
                // Recorded on every answered probe so showErrorDialogCorrespondingly can tell a
                // missing internet link from other failures.
                amberConnectedToNetwork = isConnected
                if (isConnected)
                    return true
                // The link status is asked only when the public check answered but was not "up"; a
                // failed first request returns false without this fallback.
                url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/setup/get_link_status")
                response = NetworkRequestFunctions.sendRequest(url, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse)
                if (httpResponse.success) {
                    isConnected  = (NetworkRequestFunctions.isResponseValid(response)
                            && NetworkRequestFunctions.getSuccessResponseData(response) == "up")
                    amberConnectedToNetwork = isConnected
                }
            }
            // For example, get_public_conn answering "down" and then get_link_status answering
            // "up" returns true and sets amberConnectedToNetwork to true.
            return isConnected
        }
        return false
    }

    /**
     * Probe 方法，判斷 Amber 是否跟下載伺服器有連線。
     * @return 是否已連上下載伺服器，檢查時有遇到錯誤的話也會返回。
     */
    private fun isAmberConnectedToDownloadServer(httpResponse: NetworkRequestFunctions.HttpResponse): Boolean {
        weakOwner.get()?.currentContext?.run {
            var isConnected = false
            // Uses the same get_link_status endpoint as the fallback in isAmberConnectedToNetwork.
            val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/setup/get_link_status")
            val data = JSONObject()
            val headers = JSONObject()
            val response = NetworkRequestFunctions.sendRequest(url, data, "POST", headers, NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse)
            if (httpResponse.success)
                isConnected = (NetworkRequestFunctions.isResponseValid(response)
                        && NetworkRequestFunctions.getSuccessResponseData(response) == "up")
            return isConnected
        }
        return false
    }

    /**
     * Probe 方法，判斷 Amber 的憑證是否有誤。
     * @return 憑證是否有效，檢查時有遇到錯誤的話也會返回。
     */
    private fun isAmberCertificateValid(httpResponse: NetworkRequestFunctions.HttpResponse): Boolean {
        weakOwner.get()?.currentContext?.run {
            var isValid = false
            val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/system/check_server_cert")
            val data = JSONObject()
            val headers = JSONObject()
            val response = NetworkRequestFunctions.sendRequest(url, data, "POST", headers, NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse)
            if (httpResponse.success)
                isValid = (NetworkRequestFunctions.isResponseValid(response)
                        && NetworkRequestFunctions.getSuccessResponseData(response).toBoolean())
            return isValid
        }
        return false
    }
    //==============================================================================================
    // Helper and Error
    //==============================================================================================

    enum class DiskStatus {
        Broken,
        LifeOS,
        Other,
        New
    }

    private fun isConnectedToNetwork(): Boolean {
        weakOwner.get()?.currentContext?.let {
            // Tests the phone's own active network, not the Amber, by asking whether google.com is
            // reachable over it.
            val cm = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = cm.activeNetworkInfo
            return NetworkRequestFunctions.isURLReachable("google.com", info)
        }
        return false
    }

    /**
     * 判斷 Amber 是否在 wizard mode。
     * @return 是否為 wizard mode。
     */
    private fun isWizardMode(): Boolean = amberRouter.login("", "").httpResponse.body.rawString.contains("302")

    /**
     * 不同錯誤導向不同錯誤訊息。
     */
    private fun showErrorDialogCorrespondingly() {
        // Nothing is shown once the owner or its context is gone.
        val owner = weakOwner.get()
        owner?.currentContext?.let{
            if (!amberConnectedToNetwork) // 沒有連上網路
                owner.showAlertDialog(it.getString(R.string.ambermanager_all_information), it.getString(R.string.ambermanager_dialogc_connectfail_net))
            else  // 沒有 amber 網路
                owner.showAlertDialog(it.getString(R.string.ambermanager_dialogt_connectfail_amber), it.getString(R.string.ambermanager_dialogc_connectfail_checkwifi))
        }
    }
}
