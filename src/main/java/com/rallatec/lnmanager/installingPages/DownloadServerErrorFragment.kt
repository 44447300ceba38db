/*
 * Shows one of two error pages, chosen by a boolean argument: the download server could not be
 * reached (true) or a certificate error (false). onCreate reads the flag, and onCreateView uses it
 * to pick both the description text and what the button does. In the connection case the button
 * restarts the detection sequence through SerialOfDetectionAsyncTask, with this fragment as its
 * dialog owner. In the certificate case it runs SetNtpTask, which shows a waiting dialog, posts to
 * the device's set_ntp endpoint and finishes the activity if the request succeeds. The waiting
 * dialog is closed when the task ends or when the view is destroyed.
 */
package com.rallatec.lnmanager.installingPages

import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

class DownloadServerErrorFragment : CustomFragment() {

    /**
     * Defaults to true, so with no arguments the page shows the connection-failure variant.
     */
    private var cannotConnectToDownloadServerOrCertificate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When arguments exist, they must contain "Data For Next", or the !! throws; when
        // arguments are null, the default above is kept.
        val dataForNext = arguments?.let { it.getString("Data For Next")!! }
        // toBoolean gives true only for "true" in any letter case, so any other text, such as
        // "yes", selects the certificate variant.
        if (dataForNext != null) {
            // if dataForNext is true, then the error is fail to download. Else the fail is because of certificate error.
            cannotConnectToDownloadServerOrCertificate = dataForNext.toBoolean()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.download_server_error_page, container, false)

        GeneralFunctionsVariables.setSupportUrlTextView(view.findViewById(R.id.support_url), WeakReference(requireContext()))
        setDescriptionTextView(view.findViewById(R.id.description))
        setRetryOrReconnectButton(view.findViewById(R.id.retry_or_reconnect))

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes a waiting dialog that SetNtpTask may still be showing, so it does not outlive the
        // view.
        dismissWaitingDialog()
    }

    private fun setDescriptionTextView(description: TextView) {
        val message = if (cannotConnectToDownloadServerOrCertificate) {
            requireContext().getString(R.string.ambermanager_connect_cloud_error_os_istall)
        } else {
            requireContext().getString(R.string.ambermanager_certificate_error_os_install)
        }
        description.text = message
    }

    private fun setRetryOrReconnectButton(retryOrReconnectButton: Button) {
        if (cannotConnectToDownloadServerOrCertificate) {
            retryOrReconnectButton.setOnClickListener {
                // The task gets only a weak reference, so a pending task does not keep the
                // fragment alive.
                val weakThis = WeakReference<DialogOwner>(this)
                // Each click starts a new task on a newly created cached thread pool.
                SerialOfDetectionAsyncTask(weakThis, false).executeOnExecutor(Executors.newCachedThreadPool())
            }
        } else {
            // Only the certificate variant relabels the button; the connection variant keeps the
            // label from the layout.
            retryOrReconnectButton.text = getString(R.string.ambermanager_all_retry)
            retryOrReconnectButton.setOnClickListener {
                SetNtpTask(this).executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    /**
     * Assigned only in showWaitingDialog, so dismissWaitingDialog must check isInitialized before
     * touching it.
     */
    private lateinit var waitingDialog: Dialog

    fun showWaitingDialog() {
        // Does nothing if the fragment is detached; otherwise each call replaces the reference, so
        // only the latest dialog can be dismissed later.
        val activity = activity ?: return
        waitingDialog = Dialog(activity)
        val message = getString(R.string.ambermanager_all_processing)
        GeneralFunctionsVariables.showLoadingWaitDialog(waitingDialog, message)
    }

    private fun dismissWaitingDialog() {
        if (::waitingDialog.isInitialized) {
            GeneralFunctionsVariables.dismissDialogIfShowing(waitingDialog)
        }
    }

    /**
     * Holds the fragment weakly and reaches it only on the main-thread callbacks, where it may
     * already be gone.
     */
    private class SetNtpTask(fragment: DownloadServerErrorFragment)
        : AsyncTask<Void, Void, Boolean>() {

        private val weakFragment = WeakReference(fragment)
        /**
         * sendRequest fills this object in the background, and onPostExecute reads its success
         * flag rather than the Boolean result to decide whether to finish.
         */
        private val httpResponse = NetworkRequestFunctions.HttpResponse()

        override fun onPreExecute() {
            super.onPreExecute()
            weakFragment.get()?.showWaitingDialog()
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // Targets the connected device's IP over plain HTTP on port 8080.
            val urlString = NetworkRequestFunctions.buildRequestUrl("http://",
                GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/setup/set_ntp")
            // Sends an empty JSON body and an empty cookie object with the default read timeout.
            val response = NetworkRequestFunctions.sendRequest(targetUrl = urlString, params = JSONObject(),
                methodType = "POST", cookie = JSONObject(),
                readTimeout = NetworkRequestFunctions.DEFAULT_TIMEOUT, httpResponse = httpResponse)
            return NetworkRequestFunctions.isResponseValid(response)
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // If the fragment has been collected, neither the dismissal nor the finish happens.
            weakFragment.get()?.let {
                it.dismissWaitingDialog()
                if (httpResponse.success) {
                    it.activity?.finish()
                }
            }
        }
    }
}
