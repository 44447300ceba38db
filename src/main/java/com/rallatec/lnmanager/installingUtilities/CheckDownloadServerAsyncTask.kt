/*
 * Asks the connected device whether its link to the download server is up, then reports the answer
 * to a ResultCallback. onPreExecute may show a loading dialog and keeps it in dialog.
 * doInBackground posts an empty JSON body to get_link_status on port 8080. onPostExecute dismisses
 * the dialog and calls onFinish on the main thread.
 */
package com.rallatec.lnmanager.installingUtilities

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.dismissDialogIfShowing
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.showLoadingWaitDialog
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getSuccessResponseData
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.isResponseValid
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest
import java.lang.ref.WeakReference
import org.json.JSONObject

class CheckDownloadServerAsyncTask(
    private val weakContext: WeakReference<Context>,
    private val showBusyDialog: Boolean,
    private val resultCallback: ResultCallback
) :
    AsyncTask<Void, Void, Boolean>() {
    private var dialog: Dialog? = null

    override fun onPostExecute(downloadServerAvailable: Boolean) {
        super.onPostExecute(downloadServerAvailable)
        // dialog stays null when showBusyDialog is false or the context was already gone in
        // onPreExecute, so only a dialog that was created gets dismissed.
        if (showBusyDialog && dialog != null) {
            dialog?.let {
                dismissDialogIfShowing(it)
            }
        }
        resultCallback.onFinish(downloadServerAvailable)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        weakContext.get()?.let {
            if (showBusyDialog) {
                dialog = Dialog(it).also { dialog ->
                    showLoadingWaitDialog(
                        dialog,
                        it.getString(R.string.ambermanager_all_searching)
                    )
                }
            }
        }
    }

    override fun doInBackground(vararg p0: Void?): Boolean {
        return isAmberConnectedToDownloadServer()
    }

    /**
     * Returns false without any request once the context has been collected.
     */
    private fun isAmberConnectedToDownloadServer(): Boolean {
        weakContext.get() ?: return false

        val url = buildRequestUrl(
            "http://",
            connectedAmberIp,
            "8080",
            "/api/setup/get_link_status"
        )
        val rsp = sendRequest(
            url,
            JSONObject(),
            "POST",
            JSONObject(),
            DEFAULT_TIMEOUT
        )
        // Short-circuits, so success data is read only from a valid response. The result is true
        // only when that data equals exactly "up"; "down", an empty string or anything else gives
        // false.
        return isResponseValid(rsp, weakContext) &&
                getSuccessResponseData(rsp, weakContext) == "up"
    }

    /**
     * onFinish is called from onPostExecute, so implementers run on the main thread.
     */
    interface ResultCallback {
        fun onFinish(downloadServerAvailable: Boolean)
    }
}
