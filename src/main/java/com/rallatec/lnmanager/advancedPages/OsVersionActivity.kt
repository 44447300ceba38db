/*
 * Shows the update page for the device at connectedAmberIp, where the user can download a new
 * firmware image and then install it. When the page is created, GetUpdateStatusAsyncTask fetches
 * the device's update status. UpdateLayoutClass reads the versions and a status string from that
 * result, and showLayoutFromStatus then chooses between an up-to-date block and a download/upgrade
 * block with either a button or a progress bar. The button starts DownloadUpgradeAsyncTask or
 * DoUpgradeAsyncTask. Once a download has started, GetDownloadStatus polls the device and reports
 * progress and outcome through UpdateLayoutInterface callbacks on the main thread. The polling
 * task is kept in a field so that onDestroy can cancel it.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.rallatec.lnmanager.CustomActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * All view fields are lateinit and are filled only by getLayoutResource, so any method that
 * touches a view must run after onCreate has called it.
 */
class OsVersionActivity : CustomActivity() {

    /**
     * One button serves both the download and the upgrade action; showStatusButton sets its look
     * and text, and setStatusButton sets its click action, so the two must always be called as a
     * pair.
     */
    private lateinit var buttonStatus: Button

    // relative layout
    private lateinit var relativeDownloadUpgradeBlock: RelativeLayout
    private lateinit var textViewAvailableVersion: TextView

    // linear layout
    private lateinit var linearUpToDateBlock: LinearLayout

    // linear layout
    private lateinit var linearDownloadProgressBlock: LinearLayout

    private lateinit var currentVersionTextView: TextView
    private lateinit var textViewLastUpgradeTime: TextView

    // custom async task
    private var getDownloadStatusAsyncTask: GetDownloadStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.os_version_page)

        // Must run before any task starts, because the task callbacks write to the lateinit views
        // and would throw if those were still unset.
        getLayoutResource()
        val arrowBack: ImageView = findViewById(R.id.native_arrow_back)
        setArrowBackBehavior(arrowBack)
        // Runs one status query per creation of the page; refreshPage repeats the same call when
        // an upgrade reports that no newer version exists.
        GetUpdateStatusAsyncTask(WeakReference(this), UpdateLayoutClass()).executeOnExecutor(Executors.newCachedThreadPool())
    }

    private fun setArrowBackBehavior(arrowBack: ImageView) {
        arrowBack.setOnClickListener {
            finish()
        }
    }

    private fun refreshPage() {
        GetUpdateStatusAsyncTask(WeakReference(this), UpdateLayoutClass()).executeOnExecutor(Executors.newCachedThreadPool())
    }

    /**
     * Looks up every view that the display methods use. DownloadProgressClass later searches
     * inside linearDownloadProgressBlock, so that block must be bound here before any instance of
     * it is created.
     */
    private fun getLayoutResource() {
        // relative layout
        relativeDownloadUpgradeBlock = findViewById(R.id.download_upgrade_block)

        // linear layout
        linearUpToDateBlock = findViewById(R.id.up_to_date_block)

        // linear layout
        currentVersionTextView = findViewById(R.id.current_version)
        textViewAvailableVersion = findViewById(R.id.available_version) // get available_version in relative layout
        textViewLastUpgradeTime = findViewById(R.id.current_last_upgrade_time)
        buttonStatus = findViewById(R.id.status_button)

        // linear layout
        linearDownloadProgressBlock = findViewById(R.id.download_progress_block)
    }

    /**
     * Maps the device's status to a layout. 'fw_available' and 'fw_download_fail' offer the
     * download button. 'fw_downloaded' and both scheduled states offer the upgrade button.
     * 'fw_downloading' shows the progress bar and starts polling. A status that matches no case
     * leaves every block as it was.
     */
    private fun showLayoutFromStatus(status: String, availableVersion: String) {
        when (status) {
            "up_to_date" -> {
                showLatestVersionBlock()
            }
            "fw_available" -> {
                setDownloadUpgradeBlock(availableVersion)
                showStatusButton(false)
                setStatusButton(false)
            }
            "fw_download_fail" -> {
                setDownloadUpgradeBlock(availableVersion)
                showStatusButton(false)
                setStatusButton(false)
            }
            "fw_downloaded" -> {
                setDownloadUpgradeBlock(availableVersion)
                showStatusButton(true)
                setStatusButton(true)
            }
            "fw_downloading" -> {
                setDownloadUpgradeBlock(availableVersion)
                showDownloadProgressBlock()
                // Stored in the field so onDestroy can cancel it; this branch picks up a download
                // the device is already running when the page opens.
                getDownloadStatusAsyncTask = GetDownloadStatus(WeakReference(this), DownloadProgressClass())
                getDownloadStatusAsyncTask!!.executeOnExecutor(Executors.newCachedThreadPool())
            }
            "fw_update_scheduled_and_available", "fw_update_scheduled" -> {
                setDownloadUpgradeBlock(availableVersion)
                showStatusButton(true)
                setStatusButton(true)
            }
        }
    }

    /**
     * Keeps the two top blocks mutually exclusive together with showLatestVersionBlock; an empty
     * availableVersion, as getAvailableVersion returns on failure, shows blank text.
     */
    private fun setDownloadUpgradeBlock(availableVersion: String) {
        if(linearUpToDateBlock.visibility == View.VISIBLE) {
            linearUpToDateBlock.visibility = View.GONE
        }
        relativeDownloadUpgradeBlock.visibility = View.VISIBLE
        textViewAvailableVersion.text = availableVersion
    }

    private fun showLatestVersionBlock() {
        if(relativeDownloadUpgradeBlock.visibility == View.VISIBLE) {
            relativeDownloadUpgradeBlock.visibility = View.GONE
        }
        linearUpToDateBlock.visibility = View.VISIBLE
    }

    /**
     * Hides the progress block first so that button and progress bar never show together; true
     * selects the upgrade drawable and text, false the download ones.
     */
    private fun showStatusButton(isUpgrade: Boolean) {
        if(linearDownloadProgressBlock.visibility == View.VISIBLE) {
            linearDownloadProgressBlock.visibility = View.GONE
        }

        if(isUpgrade) {
            buttonStatus.background = getDrawable(R.drawable.os_version_upgrade_button)
            buttonStatus.text = getString(R.string.ambermanager_osupgrade_upgrade)
        }
        else {
            buttonStatus.background = getDrawable(R.drawable.os_version_download_button)
            buttonStatus.text = getString(R.string.ambermanager_osupgrade_download)
        }
        buttonStatus.visibility = View.VISIBLE
    }

    /**
     * Counterpart of showStatusButton: the button is hidden whenever the progress bar is shown.
     */
    private fun showDownloadProgressBlock() {
        if(buttonStatus.visibility == View.VISIBLE) {
            buttonStatus.visibility = View.GONE
        }
        linearDownloadProgressBlock.visibility = View.VISIBLE
    }

    /**
     * Callback for GetDownloadStatus. Progress values drive the bar and the percent label.
     * onComplete swaps the bar back for a button: the upgrade button if the download succeeded,
     * the download button again if it failed. Its view fields are looked up at construction, so it
     * can only be built after getLayoutResource.
     */
    private inner class DownloadProgressClass : UpdateLayoutInterface {

        /**
         * Searched inside the progress block, so these ids must exist in that subtree.
         */
        private val horizontalProgressBar: ProgressBar = linearDownloadProgressBlock.findViewById(R.id.download_horizontal_progressbar)
        private val textViewDownloadPercent: TextView = linearDownloadProgressBlock.findViewById(R.id.download_percent)

        override fun onUpdateDownloadProgress(progress: Int) {
            horizontalProgressBar.progress = progress
            // For example, progress 42 sets the bar to 42 and shows "42%".
            textViewDownloadPercent.text = "$progress%"
        }

        override fun onComplete(success: Boolean) {
            linearDownloadProgressBlock.visibility = View.GONE
            showStatusButton(success)
            setStatusButton(success)
        }

        override fun onGet(result: String) {

        }

        override fun onRetryDownload() {

        }

        override fun onRefreshPage() {

        }
    }

    /**
     * Replaces the button's single click listener. isUpgrade is captured at this point, so after
     * each state change this must be called again so that the action matches the label
     * showStatusButton set.
     */
    private fun setStatusButton(isUpgrade: Boolean) {
        buttonStatus.setOnClickListener {
            if(isUpgrade) {
                doDoUpgradeAsyncTask()
            }
            else {
                doDownloadUpgradeAsyncTask()
            }
        }
    }

    /**
     * On success, reports RESULT_OK to the caller and closes the page; on failure, restores the
     * upgrade button. An error dialog from the task may instead start a new download or reload the
     * status through the other two callbacks.
     */
    private fun doDoUpgradeAsyncTask() {
        DoUpgradeAsyncTask(WeakReference(this), object : UpdateLayoutInterface {
            override fun onGet(result: String) {

            }

            override fun onComplete(success: Boolean) {
                if(success) {
                    setResult(RESULT_OK)
                    finish()
                }
                else {
                    showStatusButton(true)
                    setStatusButton(true)
                }
            }

            override fun onRetryDownload() {
                doDownloadUpgradeAsyncTask()
            }

            override fun onRefreshPage() {
                refreshPage()
            }

            override fun onUpdateDownloadProgress(progress: Int) {

            }
        }).executeOnExecutor(Executors.newCachedThreadPool())
    }

    /**
     * Shows the progress block at once, before the request is sent. If the device accepts the
     * download, GetDownloadStatus takes over the bar; otherwise the download button comes back.
     */
    private fun doDownloadUpgradeAsyncTask() {
        showDownloadProgressBlock()
        DownloadUpgradeAsyncTask(WeakReference(this), object : UpdateLayoutInterface {
            override fun onGet(result: String) {

            }

            override fun onComplete(success: Boolean) {
                if(success) {
                    // Needs this@OsVersionActivity because a plain this here is the anonymous
                    // callback, which is not a Context.
                    getDownloadStatusAsyncTask = GetDownloadStatus(WeakReference(this@OsVersionActivity), DownloadProgressClass())
                    getDownloadStatusAsyncTask?.executeOnExecutor(Executors.newCachedThreadPool())
                }
                else {
                    showStatusButton(false)
                    setStatusButton(false)
                }
            }

            override fun onRetryDownload() {

            }

            override fun onRefreshPage() {

            }

            override fun onUpdateDownloadProgress(progress: Int) {

            }
        }).executeOnExecutor(Executors.newCachedThreadPool())
    }

    /**
     * Posts to /api/update/get_status without authorization. It hands the success data to the
     * callback, or an empty string when the response is invalid, while the activity's loading
     * dialog is shown.
     */
    private class GetUpdateStatusAsyncTask (private val weakActivity: WeakReference<CustomActivity>,
                                    private val updateLayoutCallback: UpdateLayoutClass)
        : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = weakActivity.get()
            if (activity != null) {
                activity.showLoadingDialog()
            }
        }

        override fun doInBackground(vararg params: Void?): String {
            val jsonObject = JSONObject() // no param json object
            val urlString = NetworkRequestFunctions.buildRequestUrl(
                "http://",
                connectedAmberIp,
                "80",
                "/api/update/get_status"
            )
            val response = NetworkRequestFunctions.sendRequest(
                urlString,
                jsonObject,
                "POST",
                JSONObject(), // no need authorization code
                DEFAULT_TIMEOUT
            )
            if (NetworkRequestFunctions.isResponseValid(response)) {
                return NetworkRequestFunctions.getSuccessResponseData(response)
            }
            return "" // response invalid
        }

        /**
         * Runs on the main thread. The dialog is dismissed before the layout is updated, and a
         * JSONException thrown while onGet parses the result is logged instead of crashing the
         * page.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // dismiss dialog
            val activity = weakActivity.get()
            if (activity != null) {
                activity.dismissLoadingDialog()
            }

            // update layout
            try {
                updateLayoutCallback.onGet(result)
            }catch (e : JSONException) {
                debugMsg("JSONException in GetUpdateStatusAsyncTask in OsVersionActivity")
            }
        }
    }

    /**
     * Reads the 'info' object from the status data and returns its 'version' only when 'available'
     * is true. If 'available' is false or the JSON is malformed, it returns an empty string.
     */
    private fun getAvailableVersion(result: String): String {
        try {
            val infoData = JSONObject(NetworkRequestFunctions.getDesiredElementInResponseData(result, "info", WeakReference(this)))
            val isVersionAvailable: Boolean = infoData.getBoolean("available")
            if(isVersionAvailable) {
                return infoData.getString("version")
            }
        }catch (e : JSONException) {
            debugMsg("JSONException in getAvailableVersion in GetUpdateStatusAsyncTask in OsVersionActivity")
        }
        return ""
    }

    /**
     * Puts the date and the time on separate lines by replacing each 'T' with a line break, then
     * drops the last five characters. replace swaps characters one for one, so the original length
     * still holds; a 24-character input keeps its first 19.
     */
    private fun trimmedLastUpgradeTime(lastUpgradeTime: String): String {
        if(lastUpgradeTime.isEmpty()) {
            return "" // is empty
        }
        return lastUpgradeTime
            .replace('T', '\n')
            .substring(0, lastUpgradeTime.length - 5)
    }

    /**
     * Asks the device to install the downloaded image while a wait dialog is shown. The raw
     * response is kept in doUpgradeResult because doInBackground returns only a Boolean, and
     * onPostExecute still needs the error id from that response.
     */
    private class DoUpgradeAsyncTask (private val weakContext: WeakReference<Context>,
                                      private val updateLayoutCallback: UpdateLayoutInterface)
        : AsyncTask<Void, Void, Boolean>() {
        private lateinit var doUpgradeResult: String
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                dialog = Dialog(context)
                val dialogText = context.getString(R.string.ambermanager_dialogc_fwupgrade)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, dialogText)
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            val context = weakContext.get()
            val jsonObject = JSONObject() // no param json object
            if (context != null) {
                // Pauses one second before the request, so the wait dialog stays up at least that
                // long.
                Thread.sleep(1000)
                val urlString = NetworkRequestFunctions.buildRequestUrl(
                    "http://",
                    connectedAmberIp,
                    "80",
                    "/api/update/do_upgrade"
                )
                doUpgradeResult = NetworkRequestFunctions.sendRequest(
                    urlString,
                    jsonObject,
                    "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(), // no extra data
                        "authorization_code"
                    ),
                    DEFAULT_TIMEOUT
                )
                return NetworkRequestFunctions.isResponseValid(doUpgradeResult, weakContext)
            }
            return false // weak context is null
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            // The same Dialog object is reused below to show any error message, so it is dismissed
            // first.
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            val context = weakContext.get()

            if (context != null) {
                // Re-checks the stored response to choose between reading an error id and plain
                // completion.
                if(!NetworkRequestFunctions.isResponseValid(doUpgradeResult, weakContext)) {
                    // A request that got no answer has no error object and ends as an unknown id.
                    val errID = try {
                        JSONObject(NetworkRequestFunctions.getDesiredElementInResponseData(doUpgradeResult, "err")).getString("id")
                    } catch (e: JSONException) { "" }
                    // Three known error ids each get a message dialog whose OK button leads on: a
                    // corrupted or missing image starts a new download through onRetryDownload,
                    // and no available version reloads the status through onRefreshPage. Any other
                    // id reports onComplete with the task's result, which restores the upgrade
                    // button when that result is false.
                    when(errID) {
                        "UpdateImageCorrupted" -> {
                            val title = context.getString(R.string.ambermanager_dialogt_login_fail)
                            val message = context.getString(R.string.ambermanager_osupgrade_image_corrupted)
                            GeneralFunctionsVariables.showTextWithOkDialog(dialog, title, message, {
                                // onClick -> ok
                                updateLayoutCallback.onRetryDownload()
                            })
                        }
                        "UpdateImageNotExist" -> {
                            val title = context.getString(R.string.ambermanager_dialogt_login_fail)
                            val message = context.getString(R.string.ambermanager_osupgrade_image_not_exist)
                            GeneralFunctionsVariables.showTextWithOkDialog(dialog, title, message, {
                                // onClick -> ok
                                updateLayoutCallback.onRetryDownload()
                            })
                        }
                        "UpdateNoAvailableVersion" -> {
                            val title = context.getString(R.string.ambermanager_dialogt_login_fail)
                            val message = context.getString(R.string.ambermanager_osupgrade_up_to_date)
                            GeneralFunctionsVariables.showTextWithOkDialog(dialog, title, message, {
                                // onClick -> ok
                                updateLayoutCallback.onRefreshPage()
                            })
                        }
                        else -> updateLayoutCallback.onComplete(success)
                    }
                }
                else {
                    updateLayoutCallback.onComplete(success)
                }
            }
            else {
                updateLayoutCallback.onComplete(success)
            }
        }
    }

    /**
     * After a one-second pause, sends an authorized /api/update/do_download request and reports
     * only whether the device accepted it; the progress of the download itself comes from
     * GetDownloadStatus.
     */
    private class DownloadUpgradeAsyncTask (private val weakContext: WeakReference<Context>,
                                            private val updateLayoutCallback: UpdateLayoutInterface)
        : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean {
            val context = weakContext.get()
            val jsonObject = JSONObject() // no param json object
            if (context != null) {
                Thread.sleep(1000)
                val urlString = NetworkRequestFunctions.buildRequestUrl(
                    "http://",
                    connectedAmberIp,
                    "80",
                    "/api/update/do_download"
                )
                val doDownloadResponse = NetworkRequestFunctions.sendRequest(
                    urlString,
                    jsonObject,
                    "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(), // no extra data
                        "authorization_code"
                    ),
                    DEFAULT_TIMEOUT
                )
                return NetworkRequestFunctions.isResponseValid(doDownloadResponse, weakContext)
            }
            return false
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            updateLayoutCallback.onComplete(success)
        }
    }

    /**
     * Polls /api/update/get_download_status until the status is final, a response is invalid, the
     * context is gone, or the task is cancelled. It returns true or false for a finished download
     * and null on cancellation, which makes onPostExecute skip the callback.
     */
    private class GetDownloadStatus (private val weakContext: WeakReference<Context>,
                                    private val updateLayoutCallback: UpdateLayoutInterface)
        : AsyncTask<Void, Int, Boolean>() {

        override fun doInBackground(vararg params: Void?): Boolean? {
            // isCancelled is checked before each round, so no new round starts once a cancel has
            // been seen.
            while (!isCancelled) {
                val context = weakContext.get()
                val jsonObject = JSONObject() // no param json object
                if(context != null) {
                    // Sleeps before each request, so the first status arrives about 1000 ms after
                    // the start and later ones about once per interval plus the request time.
                    Thread.sleep(GET_DOWNLOAD_STATUS_INTERVAL)
                    val urlString = NetworkRequestFunctions.buildRequestUrl(
                        "http://",
                        connectedAmberIp,
                        "80",
                        "/api/update/get_download_status"
                    )
                    val getDownloadStatusResponse = NetworkRequestFunctions.sendRequest(
                        urlString,
                        jsonObject,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(
                            JSONObject(), // no extra data
                            "authorization_code"
                        ),
                        DEFAULT_TIMEOUT
                    )
                    if(!NetworkRequestFunctions.isResponseValid(getDownloadStatusResponse, weakContext)) {
                        // response invalid
                        return  false
                    }
                    try {
                        val downloadStatusJsonObject = JSONObject(
                            NetworkRequestFunctions.getSuccessResponseData(getDownloadStatusResponse, weakContext)
                        )
                        val status = downloadStatusJsonObject.getString("status")
                        val progress = downloadStatusJsonObject.getInt("progress")
                        val downloadStatus = verifyDownloadStatus(status, progress)
                        // A non-null value means the download has ended, in success or failure,
                        // and leaves the loop; null means it is still running. A JSON error is
                        // logged and the loop simply tries again.
                        downloadStatus?.also { return  it }
                    }catch (e : JSONException) {
                        debugMsg("JSONException in GetDownloadStatus in OsVersionActivity")
                    }
                }
                else {
                    return false
                }
            }
            return null // cancelled
        }

        /**
         * Runs on the main thread with the single value that verifyDownloadStatus passed to
         * publishProgress.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            updateLayoutCallback.onUpdateDownloadProgress(values[0]!!) // Non-null value required
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            success?.also { updateLayoutCallback.onComplete(success) }
        }

        /**
         * 'successful' and 'seccussful' both count as success. 'running' publishes progress and
         * returns null to keep polling; for example, progress 37 moves the bar to 37% and another
         * poll follows. Any other status ends the download with false.
         */
        private fun verifyDownloadStatus(status: String, progress: Int): Boolean? {
            return when (status) {
                "successful", "seccussful" -> true
                "running" -> {
                    publishProgress(progress)
                    null // not done
                }
                else -> false // success = false
            }            // or "failed"
        }
    }

    /**
     * Cancels only the polling task, so it stops sending requests for a page that has closed; the
     * other tasks run to completion.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (getDownloadStatusAsyncTask != null &&
            getDownloadStatusAsyncTask!!.status == AsyncTask.Status.RUNNING) {
            getDownloadStatusAsyncTask!!.cancel(true)
        }
    }

    /**
     * One callback set shared by all the tasks; each implementer fills in only the methods its
     * task calls and leaves the rest empty. The calls come from onPostExecute, onProgressUpdate or
     * a dialog's OK button, all on the main thread.
     */
    interface UpdateLayoutInterface {
        fun onUpdateDownloadProgress(progress: Int)
        fun onGet(result: String)
        fun onComplete(success: Boolean)
        fun onRetryDownload()
        fun onRefreshPage()
    }

    /**
     * Handles the status query result. It fills in the current version and the last upgrade time,
     * then lets showLayoutFromStatus pick the layout from the status and the available version.
     */
    private inner class UpdateLayoutClass : UpdateLayoutInterface {
        override fun onUpdateDownloadProgress(progress: Int) {

        }
        override fun onGet(result: String) {
            val availableVersion = getAvailableVersion(result)
            val status = NetworkRequestFunctions.getDesiredElementInResponseData(result, "status", WeakReference(this@OsVersionActivity))
            val currentVersion = NetworkRequestFunctions.getDesiredElementInResponseData(result,"current_version", WeakReference(this@OsVersionActivity))
            val lastUpgradeTime = trimmedLastUpgradeTime(NetworkRequestFunctions.getDesiredElementInResponseData(result, "last_time", WeakReference(this@OsVersionActivity)))
            textViewLastUpgradeTime.text = lastUpgradeTime
            currentVersionTextView.text = currentVersion
            showLayoutFromStatus(status, availableVersion)
        }
        override fun onComplete(success: Boolean) {

        }
        override fun onRetryDownload() {

        }
        override fun onRefreshPage() {

        }
    }

    companion object {
        /**
         * Wait in milliseconds before each download-status poll.
         */
        const val GET_DOWNLOAD_STATUS_INTERVAL: Long = 1000 //ms
    }
}
