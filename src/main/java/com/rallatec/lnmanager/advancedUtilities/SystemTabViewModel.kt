/*
 * Fetches status data from the connected amber over HTTP on port 80 of connectedAmberIp and
 * publishes it through live data fields that a settings tab can observe. getSystemInfo starts a
 * background task that runs health, user count, system info, upgrade, cloud admin and cloud
 * association steps in order, and each step posts into the shared fields as it goes. The overall
 * success flag is only set once the task finishes on the main thread. checkCloudAdmin refreshes
 * just the two cloud fields and reports no outcome. A separate public task reads the unread
 * notification count and hands it to a NotificationInterface callback.
 */
package com.rallatec.lnmanager.advancedUtilities

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.os.AsyncTask
import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables.CloudAddress
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getDesiredElementInResponseData
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getJsonObjectWithAuth
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getSuccessResponseData
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.isResponseValid
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest
import java.lang.ref.WeakReference
import java.text.ParseException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SystemTabViewModel : ViewModel() {
    //live data holders, each created lazily on first access
    val systemHealth: MutableLiveData<Int> by lazy {
        MutableLiveData<Int>()
    }
    //system uptime of the connected amber
    val systemUptime: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val osVersion: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    //ip of the connected amber's first network entry
    val storageIp: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val amberUsers: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val cloudAdmin: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val cloudAssociated: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    val totalSpace: MutableLiveData<Long> by lazy {
        MutableLiveData<Long>()
    }
    val usedSpace: MutableLiveData<Long> by lazy {
        MutableLiveData<Long>()
    }
    val upgradeAvailable: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Private so outside code can only reach it through the return value of getSystemInfo; every
     * call returns this same instance, so repeated calls report into one live data.
     */
    private val systemInfoResult: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    //starts fetching all system info; the returned live data reports whether every step succeeded
    fun getSystemInfo(): MutableLiveData<Boolean> {
        // Passing the lazy fields here creates them all on the calling thread before the task
        // starts. Each call builds a new cached thread pool for the task.
        GetSystemsInfoAsyncTask(amberUsers, cloudAdmin, systemHealth, systemUptime, osVersion, upgradeAvailable, storageIp, totalSpace, usedSpace, cloudAssociated, systemInfoResult).executeOnExecutor(
                Executors.newCachedThreadPool())
        // Returned before the task has finished, so observers see a value only once onPostExecute
        // runs.
        return systemInfoResult
    }

    //just sets the live data for cloud admin and cloud associate
    fun checkCloudAdmin() {
        // The task's Boolean result is ignored because the task defines no onPostExecute.
        CheckCloudAdminAsyncTask(cloudAdmin, cloudAssociated).executeOnExecutor(Executors.newCachedThreadPool())
    }


    private class GetSystemsInfoAsyncTask(private val amberUsers: MutableLiveData<String>, private val cloudAdmin: MutableLiveData<String>,  private val systemHealth: MutableLiveData<Int>, private val systemUptime: MutableLiveData<String>, private val osVersion: MutableLiveData<String>, private val upgradeAvailable: MutableLiveData<Boolean>,private val storageIp: MutableLiveData<String>, private val totalSpace: MutableLiveData<Long>, private val usedSpace: MutableLiveData<Long>, private val cloudAssociated: MutableLiveData<Boolean>, private val result: MutableLiveData<Boolean>) : AsyncTask<Void, Void, Boolean>() {
        /**
         * When a step fails, the steps after it do not run, so their live data keeps whatever
         * value an earlier run left.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            //getUserCount returns false if there are zero users; the chain stops at the first failing step
            return getHealth() && getUserCount() && getSysInfo() && getUpgradeInfo() && CloudAddress.getCloudAdmin(cloudAdmin) && CloudAddress.isCloudAssociated(cloudAssociated)
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            // Plain assignment works here because onPostExecute runs on the main thread, while the
            // steps in doInBackground must use postValue.
            result.value = success
        }

        /**
         * A reply that is not a JSON array still counts as success and leaves amberUsers
         * unchanged; only a valid empty array fails. For example, a two-element array posts "2".
         */
        private fun getUserCount(): Boolean {
            val userDetail = AdvancedSettingsActivity.getUserDetail()
            try {
                val userDetailArray = JSONArray(userDetail)
                if (userDetailArray.length() == 0) {
                    return false
                }
                amberUsers.postValue(userDetailArray.length().toString())
            } catch (e: JSONException) {
                debugMsg("json exception in getUserCount in SystemTabViewModel")
            }
            return true
        }

        private fun getHealth() : Boolean {
            val dataObject = JSONObject()
            dataObject.put("cached", true)
            val healthUrl = buildRequestUrl("http://", connectedAmberIp, "80", "/api/system/get_health")
            // The request body carries the cached flag, and the auth object comes from
            // getJsonObjectWithAuth.
            val response = sendRequest(healthUrl, dataObject, "POST", getJsonObjectWithAuth(JSONObject(), "authorization_code"), DEFAULT_TIMEOUT)
            var success = true
            try {
                // Non-JSON data or a missing integer "level" throws JSONException, which marks the
                // step failed.
                val healthJson = JSONObject(getSuccessResponseData(response))
                systemHealth.postValue(healthJson.getInt("level"))
            } catch (e: JSONException) {
                success = false
            }
            return success
        }

        /**
         * All four components come from one request. Values are posted one by one, so if "network"
         * is missing, uptime and firmware have still been posted even though the step fails.
         */
        private fun getSysInfo(): Boolean {
            val dataObject = JSONObject()
            dataObject.put("components", "uptime,firmware,network,volume")
            dataObject.put("first_call", true)
            val sysInfoUrl = buildRequestUrl("http://", connectedAmberIp, "80", "/api/system/get_sys_info")
            val response = sendRequest(sysInfoUrl, dataObject, "POST", getJsonObjectWithAuth(JSONObject(), "authorization_code"), DEFAULT_TIMEOUT)
            var success = true
            try {
                val sysInfoJson = JSONObject(getSuccessResponseData(response))
                systemUptime.postValue(sysInfoJson.getString("uptime"))
                osVersion.postValue(sysInfoJson.getString("firmware"))
                val networkArray =  sysInfoJson.getJSONArray("network")
                storageIp.postValue(getStorageIp(networkArray))
                val volumeArray = sysInfoJson.getJSONArray("volume")
                getStorageSpace(volumeArray)
            } catch (e: JSONException) {
                success = false
            }
            return success
        }

        /**
         * An empty network array or an entry without "inet" yields an empty IP string rather than
         * failing getSysInfo.
         */
        private fun getStorageIp(networkJsonArray: JSONArray): String {
            return try {
                networkJsonArray.getJSONObject(0).getString("inet")
            } catch (e: JSONException) {
                ""
            }
        }

        /**
         * Only the first volume is used, and JSONExceptions here reach the catch in getSysInfo.
         * For example, totalspace 1000 and freespace 400 post 1000 and 600. totalSpace is posted
         * before freespace is read, so a missing freespace still updates it.
         */
        private fun getStorageSpace(volumeJsonArray: JSONArray) {
            val volume = volumeJsonArray.getJSONObject(0)
            totalSpace.postValue(volume.getLong("totalspace"))
            usedSpace.postValue(volume.getLong("totalspace") - volume.getLong("freespace"))
        }

        /**
         * Unlike the other requests, this one sends an empty auth object and checks
         * isResponseValid before parsing; an invalid response returns false without touching
         * upgradeAvailable.
         */
        private fun getUpgradeInfo(): Boolean {
            val dataObject = JSONObject()
            val upgradeInfoUrl = buildRequestUrl("http://", connectedAmberIp, "80", "/api/update/get_status")
            val response = sendRequest(upgradeInfoUrl, dataObject, "POST", JSONObject(), DEFAULT_TIMEOUT)
            var success = false
            if (isResponseValid(response)) {
                try {
                    val responseData = getSuccessResponseData(response)
                    val upgradeInfoJson
                            = JSONObject(getDesiredElementInResponseData(responseData, "info"))
                    upgradeAvailable.postValue(upgradeInfoJson.getBoolean("available"))
                    success = true
                } catch (e: JSONException) {
                    //malformed data leaves success false
                }
            }
            return success
        }
    }

    /**
     * Runs only the two cloud steps from the full chain, so the admin value is still posted even
     * if the association check fails.
     */
    private class CheckCloudAdminAsyncTask(private val cloudAdmin: MutableLiveData<String>, private val cloudAssociated: MutableLiveData<Boolean>) : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg p0: Void?): Boolean {
            return CloudAddress.getCloudAdmin(cloudAdmin) && CloudAddress.isCloudAssociated(cloudAssociated)
        }
    }

    //fetches the number of unread notifications from the connected amber and hands it to the callback
    class GetNotificationNumberAsyncTask(private val weakContext: WeakReference<Context>, private val notificationCallback: NotificationInterface) : AsyncTask<Void, Void, Int>() {
        /**
         * The context is only checked for null and is not otherwise used, so a collected context
         * skips the request entirely.
         */
        override fun doInBackground(vararg p0: Void?): Int {
            val context = weakContext.get()
            val dataObject = JSONObject()
            //the request is only made while the context is still alive
            if (context != null) {
                dataObject.put("unread_only", true)
                val getNotificationNumberUrl = buildRequestUrl("http://", connectedAmberIp, "80", "/api/eventlog/notify_get_count")
                val response = sendRequest(getNotificationNumberUrl, dataObject, "POST", getJsonObjectWithAuth(JSONObject(), "authorization_code"), DEFAULT_TIMEOUT)
                try {
                    val unreadNotifications = getSuccessResponseData(response)
                    // The success data must be a plain integer string: "5" gives 5, while anything
                    // non-numeric throws NumberFormatException and ends up as 0.
                    return unreadNotifications.toInt()
                } catch (e: NumberFormatException) {
                    //falls through to a count of 0
                } catch (e: ParseException) {
                    debugMsg("ParseException in GetNotificationNumberAsyncTask")
                }
            }
            // A missing context, a non-numeric reply and a ParseException all give 0, so the
            // callback cannot tell a failure from zero unread notifications.
            return 0
        }

        override fun onPostExecute(notificationReturn: Int) {
            super.onPostExecute(notificationReturn)
            // Called on the main thread exactly once per execution, with the count or the fallback
            // 0.
            notificationCallback.setNotificationNumber(notificationReturn)
        }
    }
}
