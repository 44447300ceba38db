/*
 * Asks the connected device to reboot over HTTP while a loading dialog is shown, and closes the
 * activity when the reply's success data is the string "null". onPreExecute shows the dialog,
 * doInBackground waits three seconds and sends the POST, and onPostExecute dismisses the dialog
 * and checks the result. The httpResponse object is passed to sendRequest, and its success flag is
 * read afterwards.
 */
package com.rallatec.lnmanager.installingUtilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import org.json.JSONObject
import java.lang.ref.WeakReference

class RebootAmberAsyncTask(private val weakContext: WeakReference<Context>, private val weakActivity: WeakReference<Activity>): AsyncTask<Void, Void, String>() {
    private val httpResponse =  NetworkRequestFunctions.HttpResponse()
    private lateinit var dialog: Dialog
    override fun onPreExecute() {
        super.onPreExecute()
        val context = weakContext.get()
        if (context != null) {
            dialog = Dialog(context)
            GeneralFunctionsVariables.showLoadingWaitDialog(
                dialog,
                context.getString(R.string.ambermanager_loading_reboot)
            )
        }
    }
    override fun doInBackground(vararg params: Void): String {
        Thread.sleep(3000)
        // The address is read from GeneralFunctionsVariables.connectedAmberIp at send time, after
        // the wait, and targets port 8080.
        return NetworkRequestFunctions.sendRequest(
            NetworkRequestFunctions.buildRequestUrl(
                "http://", GeneralFunctionsVariables.connectedAmberIp,
                "8080", "/api/system/sys_reboot"),
            JSONObject(),
            "POST",
            JSONObject(),
            NetworkRequestFunctions.DEFAULT_TIMEOUT,
            httpResponse
        )
    }

    override fun onPostExecute(result:String) {
        super.onPostExecute(result)
        GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        // When success is false nothing is logged; the log below only covers an exchange whose
        // reply is invalid or not "null".
        if (httpResponse.success) {
            val context = weakContext.get()
            if (NetworkRequestFunctions.isResponseValid(result, weakContext) && context != null
                && NetworkRequestFunctions.getSuccessResponseData(result, weakContext) == "null") {
                weakActivity.get()?.finish()
            }
            else debugMsg("reboot fail. Error: ${
                NetworkRequestFunctions.getFailResponseError(result, weakContext)
            }"
            )
        }

    }
}
