/*
 * Watches a device through three phases in order (download, install, reboot) by polling its HTTP
 * API from a background thread and reporting each step to the fragment callback. Each phase sets
 * the shared status and percent fields and calls publishProgress, and onProgressUpdate reads them
 * to choose which text to show. The download and install monitors always return true, so the task
 * result depends only on whether the reboot monitor saw the device come back initialized. Calling
 * setIsExisted(false) ends each polling loop and stops UI updates.
 */
package com.rallatec.lnmanager.installingUtilities

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.SystemClock
import android.util.Log
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingPages.WaitAndPromoteFragment
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Amber image installation process monitor class, uses AsyncTask and an updateCallback
 * to report the download, install and reboot progress
 */
class InstallAmberImageAsyncTask
/**
 * Initial, use weakContext to hold the context
 * @param weakContext : weak reference of context which is needed when updating status
 * @param updateCallback : interface WaitAndPromoteFragment.UpdateProgressInterface, which receives the progress updates
 */
constructor(private val weakContext : WeakReference<Context>, private val updateCallback : WaitAndPromoteFragment.UpdateProgressInterface) : AsyncTask<Void, Void, Boolean>() {
    // Written by the monitors on the background thread and read by onProgressUpdate to pick which
    // message to show.
    private var status = StatusType.DOWNLOAD
    private var percent = 0
    // Set when the download status reports a firmware upgrade, and passed to
    // goNextActivityWithSuccess at the end.
    private var isFirmwareUpgrading = false
    private var isExisted = true
    private val lock = Any()

    companion object {
        // 5 * 60 * 1000 = 300000 ms: how long install progress may go without a new maximum before
        // the timeout branch runs.
        private const val INSTALL_PROGRESS_TIMEOUT = 5 * 60 * 1000L
    }
    override fun doInBackground(vararg params: Void?): Boolean {
        // The && chain runs the phases in order, so the install monitor starts only after the
        // download monitor returns, and so on.
        return monitorDownloadProgress() && monitorInstallProgress() && monitorIsBackFromReboot()
    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)
        if(getIsExisted()){
            when(status){
                StatusType.DOWNLOAD -> updateCallback.updateInstallStatus(R.string.ambermanager_os_download_progressing_more_information, percent)
                StatusType.INSTALL -> updateCallback.updateInstallStatus(R.string.ambermanager_os_install_progressing_more_information, percent)
                StatusType.REBOOT -> updateCallback.updateRebootLayout(R.string.ambermanager_os_restart_progressing_more_information)
            }
        }
    }

    override fun onPostExecute(success: Boolean) {
        super.onPostExecute(success)
        // A stopped monitor returns false and opens nothing.
        if (success)
            updateCallback.goNextActivityWithSuccess(isFirmwareUpgrading)
    }

    private fun getIsExisted(): Boolean {
        synchronized(lock){
            return isExisted
        }
    }

    fun setIsExisted(isExisted: Boolean) {
        synchronized(lock){
            this.isExisted = isExisted
        }
    }

    private fun monitorDownloadProgress() : Boolean{
        // Polls once per second until percent reaches 100, and an invalid response just retries.
        // Breaking out (firmware upgrade or unparsable data) still moves on to the install phase.
        while (getIsExisted() && percent!=100){
            Thread.sleep(1000)
            val getDownloadProgressUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/update/get_download_status" )
            val getDownloadProgressResponse = NetworkRequestFunctions.sendRequest(getDownloadProgressUrl, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)
            if (!NetworkRequestFunctions.isResponseValid(getDownloadProgressResponse, weakContext)) {
                continue
            }
            val dataSuccess = NetworkRequestFunctions.getSuccessResponseData(getDownloadProgressResponse, weakContext)
            // This exact string means the device is upgrading firmware instead of downloading, so
            // download polling stops and the flag is kept for the success callback.
            if (dataSuccess == "Firmware upgrading") {
                isFirmwareUpgrading = true
                break
            }
            try {
                val jObj = JSONObject(dataSuccess)
                if(weakContext.get()!=null)
                    percent = jObj.getInt("progress") // only update the progress while the context is alive
                publishProgress()
            } catch (e: JSONException) {
                debugMsg("jsonException parsing data in while loop get download status")
                break
            }
        }
        return true
    }

    private fun monitorInstallProgress() : Boolean{
        // percent is reset because it is 100 after a normal download, which would otherwise end
        // this loop at once.
        status = StatusType.INSTALL
        percent = 0
        // Marks when maxPercent last rose. For example, if progress stays at 40 from time T, the
        // timeout branch runs on the first poll answered at T + 300000 ms or later.
        var startRequestProgress = SystemClock.elapsedRealtime()
        var maxPercent = 0

        while (getIsExisted() && percent!=100){
            Thread.sleep(1000)

            //send request to get progress
            val getInstallProgressUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/setup/get_progress" )
            val getInstallProgressResponse = NetworkRequestFunctions.sendRequest(getInstallProgressUrl, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)
            val getInstallProgressContext = weakContext.get()

            val requestProgressResponseTime = SystemClock.elapsedRealtime()
            if (NetworkRequestFunctions.isResponseValid(getInstallProgressResponse, weakContext)) {
                val dataSuccess = NetworkRequestFunctions.getSuccessResponseData(getInstallProgressResponse, weakContext)
                try {
                    val jObj = JSONObject(dataSuccess)
                    if(getInstallProgressContext !=null)
                        percent = jObj.getInt("percentage") // only update the progress while the context is alive
                    publishProgress()
                    // Only a new highest percent restarts the timeout clock, and a repeated or
                    // lower value leaves it running.
                    if(percent > maxPercent){
                        startRequestProgress = requestProgressResponseTime
                        maxPercent = percent
                    }
                } catch (e: JSONException) {
                    debugMsg("jsonException parsing data in while loop get download status")
                }
            }

            //send request to get init status
            val getInitStatusUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/system/get_init_status" )
            val getInitStatusResponse = NetworkRequestFunctions.sendRequest(getInitStatusUrl, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)
            // The device answering "initialized" counts as a finished install even if progress
            // stopped below 100; percent is forced to 100 so the loop ends after the continue.
            if (NetworkRequestFunctions.isResponseValid(getInitStatusResponse) && NetworkRequestFunctions.getSuccessResponseData(getInitStatusResponse) == "initialized"){
                percent = 100
                publishProgress()
                continue
            }

            //check timeout
            if(requestProgressResponseTime - startRequestProgress >= INSTALL_PROGRESS_TIMEOUT){
                debugMsg(Log.ERROR,"get_progress timeout!")
                // On timeout, the hosting Activity is finished with RESULT_INSTALL_TIMEOUT, but
                // only if the context is still alive and is an Activity.
                if(getInstallProgressContext is Activity) {
                    getInstallProgressContext.setResult(AmberListActivity.RESULT_INSTALL_TIMEOUT)
                    getInstallProgressContext.finish()
                }
            }
        }
        return true
    }

    private fun monitorIsBackFromReboot() : Boolean{
        // REBOOT makes onProgressUpdate show the reboot layout instead of a percent.
        status = StatusType.REBOOT
        publishProgress()

        while (getIsExisted()){
            val getInitStatusUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/system/get_init_status" )
            val getInitStatusResponse = NetworkRequestFunctions.sendRequest(getInitStatusUrl, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)
            val getInitStatusContext = weakContext.get()
            // Success needs a valid response, a live context and the "initialized" answer;
            // otherwise the loop waits 5 seconds and asks again.
            if(NetworkRequestFunctions.isResponseValid(getInitStatusResponse, weakContext) && getInitStatusContext!=null && NetworkRequestFunctions.getSuccessResponseData(getInitStatusResponse, weakContext) == "initialized"){
                return true
            }
            Thread.sleep(5000)
        }
        // Reached only after setIsExisted(false) ends the loop.
        return false
    }

    /**
     * Enum for marking the status of current task
     */
    private enum class StatusType{
        DOWNLOAD, INSTALL, REBOOT
    }
}
