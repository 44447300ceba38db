/*
 * Asks for a passphrase and sends it to the connected device to unlock a storage volume, then
 * waits until the device reports it is ready. The decrypt button is enabled only while the
 * password field is non-empty. A tap starts DecryptVolumeAsyncTask, which shows a loading dialog,
 * posts the unlock request over HTTP on port 80 and then polls the device's status. It hands a
 * boolean result to the inner DecryptionClass through DecryptionInterface. On success that class
 * clears AdvancedSettingsActivity.isVolumeEncrypted and starts LoginStorageFragment's
 * GetNotifyGetAsyncTask; on failure it shows a toast.
 */
package com.rallatec.lnmanager.initialPages

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.CustomChildFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedPages.LoginStorageFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

class DecryptVolumeFragment : CustomChildFragment() {
    private lateinit var passwordEditext: EditText
    private lateinit var decryptButton: Button

    companion object {
        /**
         * Each poll waits 5000 ms and at most 12 polls run, so after the unlock request the task
         * can wait up to 12 × 5 s = 60 s, plus request time, before reporting failure.
         */
        const val GET_STATUS_INTERVAL: Long = 5000
        const val GET_STATUS_TIMES = 12
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.decrypt_volume_page, container, false)

        passwordEditext = rootView.findViewById(R.id.password_editext)
        decryptButton = rootView.findViewById(R.id.decrypt)

        passwordEditext.transformationMethod = GeneralFunctionsVariables.Companion.PasswordTransformationClass()
        setDescriptionWithAmberName(rootView.findViewById(R.id.decrypt_volume_description))

        // The listener reads decryptButton, so decryptButton must already be assigned above before
        // any text change arrives.
        setPasswordEditextBehavior(passwordEditext)
        // The whole eye block toggles the password visibility and updates the eye icon inside it
        val inputEyeBlock: RelativeLayout = rootView.findViewById(R.id.password_input_eye_block)
        val inputEye: ImageView = inputEyeBlock.findViewById(R.id.password_input_eye)
        inputEyeBlock.setOnClickListener(
            GeneralFunctionsVariables.Companion.InputEyeClickListener(inputEye, passwordEditext, null)
        )

        setDecryptButtonBehavior(decryptButton, passwordEditext)

        return rootView
    }

    private fun setPasswordEditextBehavior(passwordEditext: EditText) {
        passwordEditext.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any non-empty password enables the button, and clearing the field disables it
                // again.
                decryptButton.isEnabled = !s.isNullOrEmpty()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setDescriptionWithAmberName(description: TextView) {
        var descriptionString = getString(R.string.ambermanager_volume_decrypt_encrypted)
        // The literal "%name" placeholder in the string is replaced with connectedAmberName.
        descriptionString = descriptionString.replace("%name", GeneralFunctionsVariables.connectedAmberName)

        description.text = descriptionString
    }

    private fun setDecryptButtonBehavior(decryptButton: Button, passwordEditext: EditText) {
        decryptButton.setOnClickListener {
            // The password is read when the button is tapped, and each tap starts a new task on a
            // new cached thread pool.
            DecryptVolumeAsyncTask(
                WeakReference(requireContext()),
                passwordEditext.text.toString(), DecryptionClass()
            ).executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    /**
     * Declared inner so it can use the fragment's context. onFinish is called from onPostExecute,
     * so it runs on the main thread.
     */
    private inner class DecryptionClass: DecryptionInterface {
        override fun onFinish(success: Boolean) {
            if (success) {
                // The flag is cleared on success even if the fragment has since been detached;
                // only the follow-up request below needs a context.
                AdvancedSettingsActivity.isVolumeEncrypted = false
                if (context == null) return

                LoginStorageFragment.GetNotifyGetAsyncTask(WeakReference(requireContext()),
                        LoginStorageFragment.Companion.NotifyClass(WeakReference(requireContext()), this@DecryptVolumeFragment))
                    .executeOnExecutor(Executors.newCachedThreadPool())
            } else if (context != null) {
                // The failure toast appears only while the fragment is still attached.
                Toast.makeText(requireContext(),
                    requireContext().getString(R.string.ambermanager_volume_decrypt_unlock_fail), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private class DecryptVolumeAsyncTask(private val weakContext: WeakReference<Context>,
                                         private val passphrase: String,
                                         private val decryptionCallback: DecryptionInterface):
        AsyncTask<Void, Void, Boolean>() {
        /**
         * Assigned in onPreExecute only while the context is still alive, and dismissed in
         * onPostExecute.
         */
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()

            // The context is held weakly so the task does not keep it alive, and each step skips
            // its work once the context is gone.
            weakContext.get()?.let { context ->
                dialog = Dialog(context)
                val decryptingString = context.getString(R.string.ambermanager_all_decrypting)

                // Show loading wait dialog for wait effect
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, decryptingString)
            }
        }

        /**
         * Returns true only when a status poll reports "ready". A gone context, an invalid unlock
         * response, or 12 polls without "ready" all return false.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            weakContext.get()?.let { context ->
                // Use the user provided passphrase to decrypt the volume
                val requestBody = JSONObject()
                requestBody.put("volume_name", "Volume1")
                requestBody.put("type", "passphrase")
                // The unlock request names Volume1 and passes the user's passphrase as the option
                // of type "passphrase".
                requestBody.put("option", passphrase)

                val requestUrl =
                    NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/storage/unlock_volume")
                val response = NetworkRequestFunctions.sendRequest(
                    requestUrl, requestBody, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT
                )

                if (NetworkRequestFunctions.isResponseValid(response, weakContext)) {
                    // Keep checking the status until it is "ready", at most GET_STATUS_TIMES times
                    repeat(GET_STATUS_TIMES) {
                        // The sleep comes first, so the first status check runs 5 s after the
                        // unlock response.
                        Thread.sleep(GET_STATUS_INTERVAL)

                        val checkStatusUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/system/get_status")
                        val checkStatusResponse =
                            NetworkRequestFunctions.sendRequest(checkStatusUrl, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)

                        // An invalid or not-ready poll does not end the loop; the loop simply
                        // moves on to the next try.
                        if (NetworkRequestFunctions.isResponseValid(checkStatusResponse, weakContext))
                            if (NetworkRequestFunctions.getSuccessResponseData(checkStatusResponse, weakContext) == "ready")
                                // repeat is inline, so this return leaves doInBackground directly
                                // and skips the remaining polls.
                                return true
                    }
                }
            }

            return false
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)

            // The dialog is dismissed before the callback runs, whatever the result.
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            decryptionCallback.onFinish(success)
        }
    }
}
