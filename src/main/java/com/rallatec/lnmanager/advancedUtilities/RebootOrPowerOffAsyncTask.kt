/*
 * Reboots or powers off the connected device. A loading dialog appears first, then the background
 * step waits three seconds and POSTs to the poweroff or reboot API at connectedAmberIp on port 80
 * with an authorization body. When the result arrives, the dialog is closed. The activity is
 * finished only when the response is valid, the context still exists and the success data is the
 * text null; any other outcome is only logged. Context and activity are held through weak
 * references, so the task does not keep the screen alive.
 */
package com.rallatec.lnmanager.advancedUtilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask

import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions

import java.lang.ref.WeakReference

import org.json.JSONObject

internal class RebootOrPowerOffAsyncTask(private val weakContext: WeakReference<Context?>, private val weakActivity: WeakReference<Activity?>, private val isPowerOff: Boolean) : AsyncTask<Void, Void, String>() {
    private lateinit var dialog: Dialog

    override fun onPreExecute() {
        super.onPreExecute()
        val context = weakContext.get()
        if (context != null) {
            dialog = Dialog(context)
            GeneralFunctionsVariables.showLoadingWaitDialog(dialog, context.getString(if (isPowerOff) R.string.ambermanager_loading_power_off else R.string.ambermanager_loading_reboot))
        }
    }

    override fun doInBackground(vararg params: Void): String {
        Thread.sleep(3000)
        val context = weakContext.get()
        // An empty string is returned in place of a response when the context has already been
        // collected.
        return if (context != null) NetworkRequestFunctions.sendRequest(NetworkRequestFunctions.buildRequestUrl("http://",
                GeneralFunctionsVariables.connectedAmberIp, "80", if (isPowerOff) "/api/system/poweroff" else "/api/system/reboot"),
                JSONObject(), "POST",
                NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"), NetworkRequestFunctions.DEFAULT_TIMEOUT)
        else ""
    }

    override fun onPostExecute(response: String) {
        super.onPostExecute(response)
        GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        if (NetworkRequestFunctions.isResponseValid(response, weakContext) && weakContext.get() != null
                && "null" == NetworkRequestFunctions.getSuccessResponseData(response, weakContext)) {
            weakActivity.get()?.finish()
        } else {
            debugMsg("reboot or power off fail. Error: " + NetworkRequestFunctions.getFailResponseError(response, weakContext))
        }
    }

}
