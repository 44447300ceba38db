/*
 * Works out which installation screen to show for the connected device, on a background thread,
 * while a loading dialog is on screen. doInBackground first posts to the init-reason endpoint and
 * acts on it. Only when that returns code 1000 does it go on to fetch the disk action. The disk
 * action is classified into a DiskStatus, and for LifeOS disks two more requests are made. Every
 * route goes through serialDetectionCallback: with isFromAmberList it starts
 * InstallingImageActivity with START_INSTALLATION, otherwise it switches fragments with the same
 * index and data.
 */
package com.rallatec.lnmanager.installingUtilities

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.FatalErrorStatusActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.FragmentIndex
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.dismissDialogIfShowing
import com.rallatec.lnmanager.InstallingImageActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.HttpResponse
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getSuccessResponseData
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.isResponseValid
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask.DiskStatus
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * The result is true once a route has been chosen, or when the disk-action data parses; it is
 * false when a request fails or its response is not valid.
 */
class LoaderDetectionAsyncTask(private val weakContext: WeakReference<Context>, private val isFromAmberList: Boolean) : AsyncTask<Void, Void, Boolean>() {
  private lateinit var dialog: Dialog
  /**
   * Does all navigation for this task and holds the same weak context, so the task never keeps a
   * strong reference to the screen.
   */
  private val serialDetectionCallback: SerialOfDetectionClass

  init {
    this.serialDetectionCallback = SerialOfDetectionClass(weakContext)
  }

  override fun onPreExecute() {
    super.onPreExecute()
    val context = this.weakContext.get()
    if (context != null) {
      // The dialog is only created when the context is still alive; onPostExecute dismisses this
      // same instance.
      dialog = Dialog(context)
      GeneralFunctionsVariables.showLoadingWaitDialog(dialog, context.getString(R.string.ambermanager_loading_disk_detecting))
    }
  }

  protected override fun doInBackground(vararg p0: Void): Boolean? {
    val isValid = this.isInitReasonValid

    // Example: init code 1002 gives true without any disk request, while code 1000 gives null, so
    // the result comes from isDiskActionValid.
    return if (isValid != null) isValid else this.isDiskActionValid
  }

  override fun onPostExecute(result: Boolean?) {
    super.onPostExecute(result)
    dismissDialogIfShowing(dialog)
  }

  // null means the init reason is normal and the disk action still has to be checked
  private val isInitReasonValid: Boolean?
    get() {
      val response = HttpResponse()

      val responseString = sendRequest(buildRequestUrl("http://", connectedAmberIp, "8080", "/api/setup/get_init_reason"), JSONObject(), "POST", JSONObject(), DEFAULT_TIMEOUT, response)

      if (response.success && isResponseValid(responseString)) {
        val data = getSuccessResponseData(responseString)
        // The data string is read as an integer code: 1002 routes to REBOOT_OR_RELOAD with the
        // code as data, and any code other than 1000 or 1002 opens FatalErrorStatusActivity with
        // the code.
        when (data.toInt()) {
          1000 -> return null
          1002 -> if (isFromAmberList)
            serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.REBOOT_OR_RELOAD, data, true, AmberListActivity.START_INSTALLATION)
          else
            serialDetectionCallback.directToFragmentWithData(FragmentIndex.REBOOT_OR_RELOAD, data)
          else -> serialDetectionCallback.directToActivityWithData(FatalErrorStatusActivity::class.java, null, data, isFromAmberList)
        }
        // Reached for 1002 and for the fatal-error codes, because a screen has already been
        // chosen.
        return true
      } else
        return false
    }

  private fun diskNumberValid(diskActionJSON: JSONObject): Boolean {
    return diskActionJSON.has("disk1") && diskActionJSON.has("disk2")
  }

  private val isDiskActionValid: Boolean
    get() {
      val response = HttpResponse()
      val responseString = sendRequest(buildRequestUrl("http://", connectedAmberIp, "8080", "/api/storage/get_disk_action"), JSONObject(), "POST", JSONObject(), DEFAULT_TIMEOUT, response)
      // A failed transport or an invalid body returns false before any parsing, so no screen is
      // opened.
      if (!response.success) return false
      if (!isResponseValid(responseString)) return false

      val data = getSuccessResponseData(responseString)
      val json: JSONObject
      try {
        // The success data is itself a JSON object of disk entries; a parse failure falls to the
        // catch and gives false.
        json = JSONObject(data)
        // Both disk1 and disk2 keys must be present; if either is missing, NO_DISK is shown
        // whatever the values are.
        if (!diskNumberValid(json))
          if (isFromAmberList)
            serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.NO_DISK, null, true, AmberListActivity.START_INSTALLATION)
          else
            serialDetectionCallback.directToFragmentWithData(FragmentIndex.NO_DISK, null)
        else
          goFragmentAccordingToDiskAction(json, data, response)
      } catch (e: JSONException) {
        return false
      }

      return true
    }

  @Throws(JSONException::class)
  private fun goFragmentAccordingToDiskAction(diskActionJSON: JSONObject, diskActionString: String, httpResponse: HttpResponse) {
    // The same HttpResponse is passed on and overwritten by later requests, so each success check
    // below refers to the most recent call.
    val diskStatus = getDiskStatus(diskActionJSON)
    when (diskStatus) {
      DiskStatus.LifeOS ->
        if (!isInstalled(httpResponse)) {
          if (httpResponse.success) {
            if (isFromAmberList)
              serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.LICENSE_AGREEMENT, null, true, AmberListActivity.START_INSTALLATION)
            else
              serialDetectionCallback.directToFragmentWithData(FragmentIndex.LICENSE_AGREEMENT, null)
          }
        } else if (isTriggeredReset(httpResponse)) {
          if (httpResponse.success) {
            if (isFromAmberList) {
              serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.OVERWRITE_AND_INSTALL, true.toString(), true, AmberListActivity.START_INSTALLATION)
            } else {
              serialDetectionCallback.directToFragmentWithData(FragmentIndex.OVERWRITE_AND_INSTALL, true.toString())
            }
          }
        } else if (httpResponse.success) {
          if (isFromAmberList)
            serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.CONTAIN_EXISTED_OS, null, true, AmberListActivity.START_INSTALLATION)
          else
            serialDetectionCallback.directToFragmentWithData(FragmentIndex.CONTAIN_EXISTED_OS, null)
        }
      DiskStatus.Broken ->
        if (isFromAmberList)
          // The raw disk-action text is passed on unchanged so the health-check screen gets every
          // disk entry.
          serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.RUN_HEALTH_CHECK, diskActionString, true, AmberListActivity.START_INSTALLATION)
        else
          serialDetectionCallback.directToFragmentWithData(FragmentIndex.RUN_HEALTH_CHECK, diskActionString)
      DiskStatus.New -> {
        if (isFromAmberList)
          serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.LICENSE_AGREEMENT, null, true, AmberListActivity.START_INSTALLATION)
        else
          serialDetectionCallback.directToFragmentWithData(FragmentIndex.LICENSE_AGREEMENT, null)
      }
      DiskStatus.Other -> {
        if (isFromAmberList)
          // "false" is the value the reset branch above sends as "true" to the same screen.
          serialDetectionCallback.directToActivityWithData(InstallingImageActivity::class.java, FragmentIndex.OVERWRITE_AND_INSTALL, false.toString(), true, AmberListActivity.START_INSTALLATION)
        else
          serialDetectionCallback.directToFragmentWithData(FragmentIndex.OVERWRITE_AND_INSTALL, false.toString())
      }
      else -> {
      }
    }
  }

  private fun isInstalled(httpResponse: HttpResponse): Boolean {
    // Without a live context the request is skipped and the result is false.
    weakContext.get() ?: return false

    val responseString = sendRequest(buildRequestUrl("http://", connectedAmberIp, "8080", "/api/system/is_installed"), JSONObject(), "POST", JSONObject(), DEFAULT_TIMEOUT, httpResponse)
    return httpResponse.success &&
      isResponseValid(responseString) &&
      getSuccessResponseData(responseString).toBoolean()
  }

  private fun isTriggeredReset(httpResponse: HttpResponse): Boolean {
    weakContext.get() ?: return false

    // Same pattern as isInstalled: only a successful, valid response whose data parses as "true"
    // gives true.
    val responseString = sendRequest(buildRequestUrl("http://", connectedAmberIp, "8080", "/api/system/is_stay_loader"), JSONObject(), "POST", JSONObject(), DEFAULT_TIMEOUT, httpResponse)
    return httpResponse.success &&
      isResponseValid(responseString) &&
      getSuccessResponseData(responseString).toBoolean()
  }

  @Throws(JSONException::class)
  private fun getDiskStatus(diskActionJSON: JSONObject): DiskStatus {
    // A released context makes the status Other, so the caller routes to OVERWRITE_AND_INSTALL
    // with "false".
    if (weakContext.get() == null)
      return DiskStatus.Other

    // The checks run on the whole serialized object, so their order decides ties:
    // {"disk1":"LifeOS","disk2":"Broken"} becomes Broken, and a value merely containing one of
    // these words also matches.
    return if (diskActionJSON.toString().contains("Broken")) {
      DiskStatus.Broken
    } else if (diskActionJSON.toString().contains("LifeOS")) {
      DiskStatus.LifeOS
    } else if (isDisksAllNew(diskActionJSON)) {
      DiskStatus.New
    } else {
      DiskStatus.Other
    }
  }

  @Throws(JSONException::class)
  private fun isDisksAllNew(diskActionJSON: JSONObject): Boolean {
    if (weakContext.get() == null)
      return true

    // Every key is checked, including any beyond disk1 and disk2: {"disk1":"New","disk2":"New"}
    // gives true, and {"disk1":"New","disk2":"Used"} gives false at disk2.
    val keys = diskActionJSON.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      // The comparison uses equals on the stored value, so only a string exactly equal to "New"
      // passes.
      if (diskActionJSON.get(key) != "New")
        return false
    }

    return true
  }
}
