/*
 * Runs the device's first-time setup on a background thread. It reads the firmware version, builds
 * Volume1 from the bundle's disk list, fault tolerance and optional passphrase, and on older
 * firmware creates and configures three media folders. It then enables the file-sharing services
 * and adds a weekly SMART task. Each step is an authenticated POST to the connected device's HTTP
 * API, and the first four steps run in order and stop at the first failure. Progress codes
 * published from the background become dialog text on the main thread, and onPostExecute reports
 * the outcome through the callback.
 */
package com.rallatec.lnmanager.initialUtilities

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.Version
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingPages.WaitAndPromoteFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getJsonObjectWithAuth
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getSuccessResponseData
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.isResponseValid
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Every request step first dereferences weakContext, and if the context has been collected the
 * step sends nothing and returns false, so setup aborts.
 */
class SetGlobalIdentityAndCreateVolumeAsyncTask(
    private val weakContext: WeakReference<Context>,
    bundle: Bundle,
    private val setInitializationCallback: WaitAndPromoteFragment.SetInitializationInterface
) : AsyncTask<Void, Int, Boolean>() {

    /**
     * Filled only by getSysInfo and read by isExportEnhanced, so getSysInfo must succeed before
     * the folder steps run.
     */
    private var version: String = ""
    /**
     * Bundle.getInt yields 0 when the key is absent, so a missing value is sent as allow_fail 0.
     */
    private val allowFail: Int = bundle.getInt("Create Volume Allow Fail Disk Number")
    /**
     * A missing passphrase becomes empty, which createVolume treats as no encryption.
     */
    private val passphrase: String = bundle.getString("Create Volume Encrypt Passphrase") ?: ""
    /**
     * Sent unchanged as disk_list in create_volume and as disk_name_string in add_smart_task.
     */
    private val diskNameList: String? = bundle.getString("Create Volume Disk Name List")
    /**
     * Set only when the create_volume response is not valid, holding that raw response.
     */
    private var resultString: String = ""
    // When false, onPostExecute reports the failure through the callback.
    private var isVolumeFolderValid: Boolean = true

    /**
     * Maps the step code to dialog text: 1 volume, 2 folders, 3 services. Code 0 shares the text
     * of 1, and any other code shows the error title. Nothing is shown once the context is gone.
     */
    override fun onProgressUpdate(vararg params: Int?) {
        super.onProgressUpdate(*params)
        weakContext.get()?.let {
            val showStringInProgressDialog = when (params[0]) {
                1 -> it.getString(R.string.ambermanager_volumn_progressing_setting_name)
                3 -> it.getString(R.string.ambermanager_volumn_progressing_system_services)
                2 -> it.getString(R.string.ambermanager_volumn_progressing_system_folder)
                0 -> it.getString(R.string.ambermanager_volumn_progressing_setting_name)
                else -> it.getString(R.string.ambermanager_all_error_title)
            }
            setInitializationCallback.setStatusTextInDialog(showStringInProgressDialog)
        }
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        // The || chain short-circuits. For example, if createVolume returns false, createFolders
        // and setFolderOptions never run and no requests are sent for them.
        if (!getSysInfo() || !createVolume() || !createFolders() || !setFolderOptions()) {
            isVolumeFolderValid = false
            return false
        }
        // The results of the service and SMART steps are not checked, so the task still reports
        // success when they fail.
        setService()
        addSmartTask()
        return true
    }

    override fun onPostExecute(isSuccess: Boolean) {
        super.onPostExecute(isSuccess)
        if (isSuccess) {
            setInitializationCallback.onSuccess()
        } else if (!isVolumeFolderValid) {
            // Any failure in the first four steps reaches here, since doInBackground clears the
            // flag on every false return.
            setInitializationCallback.onFail(1)
        } else {
            debugMsg("SetGlobalIdentityAndCreateVolumeAsyncTask error + $resultString")
        }
    }

    /* NOTE: Not exactly the getSysInfo API function (specialized for fetching firmware version) */
    private fun getSysInfo(): Boolean {
        val requestJson = JSONObject()
        // Asks only for the firmware component of the system info.
        requestJson.put("components", "firmware")
        val requestUrl = buildRequestUrl(
            "http://",
            GeneralFunctionsVariables.connectedAmberIp,
            "80",
            "/api/system/get_sys_info"
        )
        val authJson = getJsonObjectWithAuth(JSONObject(), "authorization_code")
        val rawResult = sendRequest(requestUrl, requestJson, "POST", authJson, DEFAULT_TIMEOUT)
        return try {
            // If the success data cannot be parsed or lacks "firmware", a JSONException makes this
            // step return false and setup stops before any volume work.
            version = JSONObject(getSuccessResponseData(rawResult))
                .getString("firmware")
            true
        } catch (e: JSONException) {
            false
        }
    }

    private fun setService() {
        // Only the progress text changes; the three services below are enabled one after another
        // regardless of each result.
        publishProgress(3)
        setOneService("cifs")
        setOneService("ftp")
        setOneService("afp")
    }

    /**
     * Each service is enabled with Bonjour turned on, using a 30000 timeout rather than
     * DEFAULT_TIMEOUT.
     */
    private fun setOneService(serviceString: String) {
        val requestJson = JSONObject()
        weakContext.get()?.let {
            requestJson.put("service", serviceString)
            requestJson.put("enable", true)
            requestJson.putOpt("option", getServiceOptionParams())
            sendRequest(
                buildRequestUrl(
                    "http://",
                    GeneralFunctionsVariables.connectedAmberIp,
                    "80",
                    "/api/fileshare/set_service"
                ),
                requestJson,
                "POST",
                getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                30000
            )
        }
    }

    /**
     * If the context is gone, an empty option object is returned.
     */
    private fun getServiceOptionParams(): JSONObject {
        val optionJson = JSONObject()
        weakContext.get()?.let {
            val bonjourJson = JSONObject()
            bonjourJson.put("enable", true)
            optionJson.putOpt("bonjour", bonjourJson)
        }
        return optionJson
    }

    private fun addSmartTask() {
        val requestJson = JSONObject()
        weakContext.get()?.let {
            // The task is a short SMART test on the same disks as the volume, scheduled for
            // weekday 1 at 00:00.
            requestJson.put("task_name", "rapidTask")
            requestJson.put("disk_name_string", diskNameList)
            requestJson.put("type", "short")
            val timeRuleJson = JSONObject()
            timeRuleJson.put("weekday", 1)
            timeRuleJson.put("hour", 0)
            timeRuleJson.put("minute", 0)
            requestJson.putOpt("time_rule", timeRuleJson)
            sendRequest(
                buildRequestUrl(
                    "http://",
                    GeneralFunctionsVariables.connectedAmberIp,
                    "80",
                    "/api/storage/add_smart_task"
                ),
                requestJson,
                "POST",
                getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                30000
            )
        }
    }

    private fun createVolume(): Boolean {
        // Published before the existence check, so the dialog shows the volume text while any old
        // volumes are destroyed.
        publishProgress(1)

        val volumeInfoExists: Boolean = getVolumeInfo()
        // When Volume1 answers validly, every volume is destroyed before the new one is created,
        // and a failed destroy aborts setup. An invalid answer skips straight to creation.
        if (volumeInfoExists && !destroyPreviousVolumes()) {
            return false
        }
        val requestJson = JSONObject()
        weakContext.get()?.let {
            requestJson.put("volume_name", "Volume1")
            requestJson.put("disk_list", diskNameList)
            requestJson.put("allow_fail", allowFail)
            // With an empty passphrase the request carries neither encrypt nor passphrase.
            if (passphrase.isNotEmpty()) {
                requestJson.put("encrypt", true)
                requestJson.put("passphrase", passphrase)
            }
            // The 300000 timeout is ten times the service and folder timeouts.
            // destroyPreviousVolumes uses the same value.
            val rawResult = sendRequest(
                buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/storage/create_volume"),
                requestJson,
                "POST",
                getJsonObjectWithAuth(JSONObject(),"authorization_code"),
                300000
            )
            return if (isResponseValid(rawResult)) {
                debugMsg(rawResult)
                true
            } else {
                resultString = rawResult
                false
            }
        }
        // Reached only when the context was collected, and resultString stays unchanged.
        return false
    }

    /**
     * Determines whether the connected device runs firmware 1.24.0 or newer,
     * in which case folder creation and folder options are skipped.
     */
    private fun isExportEnhanced(): Boolean {
        // Relies on version already being set by getSysInfo. If version equals
        // VERSION_EXPORT_ENHANCE, the >= comparison makes this true and both folder steps are
        // skipped.
        val firmwareVersion = Version(version)
        val minVersion = Version(VERSION_EXPORT_ENHANCE)
        return firmwareVersion >= minVersion
    }

    private fun createFolders(): Boolean {
        /* Skip this step & return true for 1.24.0+ firmware */
        if (isExportEnhanced()) {
            return true
        }

        // Published only on older firmware, so newer devices never show the folder text.
        publishProgress(2)
        // Stops at the first failure. If Music fails, Videos is never requested and setup aborts.
        return createOneFolder("Photos") && createOneFolder("Music") && createOneFolder("Videos")
    }

    private fun createOneFolder(folderNameString: String): Boolean {
        val requestJson = JSONObject()
        weakContext.get()?.let {
            requestJson.put("volume_name", "Volume1")
            requestJson.put("folder_name", folderNameString)
            val rawResult = sendRequest(
                buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/folder/create"),
                requestJson,
                "POST",
                getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                30000
            )
            return isResponseValid(rawResult)
        }
        return false
    }

    private fun setFolderOptions(): Boolean {
        /* Also skip this step & return true for 1.24.0+ firmware */
        if (isExportEnhanced()) {
            return true
        }
        // The same short-circuit order applies, and each folder is addressed by its bare name as
        // the path.
        return setOneFolderOption("Photos") && setOneFolderOption("Music") && setOneFolderOption("Videos")
    }

    private fun setOneFolderOption(folderNameString: String): Boolean {
        val requestJson = JSONObject()
        weakContext.get()?.let {
            requestJson.put("path", folderNameString)
            requestJson.putOpt("option", getFolderOptionParams(folderNameString))
            val rawResult = sendRequest(
                buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/nasfs/set_folder_option"),
                requestJson,
                "POST",
                getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                DEFAULT_TIMEOUT
            )
            return isResponseValid(rawResult)
        }
        return false
    }

    private fun getFolderOptionParams(folderNameString: String): JSONObject {
        val optionJson = JSONObject()
        weakContext.get()?.let {
            optionJson.put("shareable", true)
            optionJson.put("serv_photo", true)
            // Music is the only folder with video service off. Photos and Videos get true, and all
            // three have photo service on.
            optionJson.put("serv_video", folderNameString != "Music")
        }
        return optionJson
    }

    /**
     * A valid answer for Volume1 is taken to mean that the volume already exists.
     */
    private fun getVolumeInfo(): Boolean {
        val requestJson = JSONObject()

        weakContext.get()?.let {
            requestJson.put("volume_name", "Volume1")
            val rawResult = sendRequest(
                buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/storage/get_volume_info"),
                requestJson,
                "POST",
                getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                DEFAULT_TIMEOUT
            )
            return isResponseValid(rawResult)
        }
        return false
    }

    private fun destroyPreviousVolumes(): Boolean {
        weakContext.get()?.let {
            // Sends an empty request body.
            val rawResult = sendRequest(
                buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/storage/destroy_all_volume"),
                JSONObject(),
                "POST",
                getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                300000
            )
            return isResponseValid(rawResult)
        }
        return false
    }

    companion object {
        /* Firmware version from which folder creation and folder options are skipped */
        const val VERSION_EXPORT_ENHANCE = "1.24.0"
    }
}
