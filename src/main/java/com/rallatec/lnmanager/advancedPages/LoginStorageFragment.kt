/*
 * Login page for a connected device's storage, reached from the advanced settings flow. A password
 * typed by the user, or a fixed one when auto-login is set, goes to LoginAsyncTask. That task
 * posts it to the auth endpoint and stores the returned access token in
 * GeneralFunctionsVariables.authCode. LoginClass then routes the page: an encrypted volume leads
 * to DecryptVolumeFragment. Otherwise GetNotifyGetAsyncTask counts unread event-log notifications,
 * and NotifyClass picks the next screen from that count. The login button stays disabled from the
 * click until one of these callbacks ends on a failure path and turns it back on.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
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
import com.rallatec.lnmanager.GroupFragment
import com.rallatec.lnmanager.InitWizardActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.initialPages.DecryptVolumeFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class LoginStorageFragment : CustomChildFragment() {

    /**
     * Receives the notification count on the main thread from onPostExecute, or -1 when the count
     * could not be read.
     */
    interface NotifyInterface {
        fun onGetResult(total: Int)
    }

    /**
     * Posts to the event-log notify_get endpoint with the header object built by
     * getJsonObjectWithAuth and the filter from createJSONOption, and returns the "total" field of
     * the reply.
     */
    class GetNotifyGetAsyncTask (private val weakContext: WeakReference<Context>,
                                 private val notifyCallback: LoginStorageFragment.NotifyInterface) :
        AsyncTask<Void, Void, Int>() {
        override fun doInBackground(vararg params: Void?): Int {
            val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp,
                "80", "/api/eventlog/notify_get")
            val body = JSONObject()
            // Asks the server not to mark the matched entries as read, so this query does not
            // change the count it reports.
            body.put("set_read", false)
            body.putOpt("option", createJSONOption())
            val requestResponse =  NetworkRequestFunctions.sendRequest(url, body, "POST",
                NetworkRequestFunctions.getJsonObjectWithAuth(
                    JSONObject(), "authorization_code"),
                NetworkRequestFunctions.DEFAULT_TIMEOUT)

            // An invalid response, unparsable JSON and a released context all return the same -1,
            // which NotifyClass handles in its else branch.
            if (NetworkRequestFunctions.isResponseValid(requestResponse, weakContext)) {
                try {
                    val responseData = JSONObject(NetworkRequestFunctions.getSuccessResponseData(requestResponse,
                        weakContext))
                    // If the context was collected while the request ran, -1 is returned instead
                    // of the parsed total.
                    weakContext.get()?: return -1
                    return responseData.getInt("total")
                } catch (e: JSONException) {
                    return -1
                }
            } else {
                return -1
            }
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            // A null result is treated like any other failure and becomes -1.
            notifyCallback.onGetResult(result  ?: -1)
        }

        /**
         * Requests at most 100 entries from offset 0, filtered by event id and by read flag "0",
         * so only unread entries of that event type are counted.
         */
        private fun createJSONOption() : JSONObject {
            return JSONObject("{ \"offset\": 0, \"limit\": 100, \"filters\": [ { \"field\": \"evt_id\", \"values\": [\"SystemInitiated\"] }, { \"field\": \"read\", \"values\": [\"0\"] } ] }")

        }
    }



    /**
     * Callback for the end of a login attempt; success is true only when the auth response passed
     * isResponseValid.
     */
    interface LoginInterface {
        fun onLoginOver(success: Boolean)
    }

    /**
     * Assigned in onCreateView; onActivityCreated and LoginClass use loginButton, so they rely on
     * onCreateView having run first.
     */
    private lateinit var passwordEditext: EditText
    private lateinit var loginButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootFragmentView = inflater.inflate(R.layout.login_storage_page, container, false)
        passwordEditext = rootFragmentView.findViewById(R.id.password_editext)
        // Masks the typed characters; the eye block set up below switches this masking on and off
        // for the same field.
        passwordEditext.transformationMethod = GeneralFunctionsVariables.Companion.PasswordTransformationClass()
        // With auto-login the field is prefilled with the same fixed password that
        // onActivityCreated sends.
        if (AdvancedSettingsActivity.isAutoLogin) {
            passwordEditext.setText("admin1234")
        }
        val passwordEyeBlock = rootFragmentView.findViewById<RelativeLayout>(R.id.password_input_eye_block)
        val eyeView = passwordEyeBlock.findViewById<ImageView>(R.id.password_input_eye)
        passwordEyeBlock.setOnClickListener(
            GeneralFunctionsVariables.Companion.InputEyeClickListener(eyeView, passwordEditext, null))
        val amberNameTextView = rootFragmentView.findViewById<TextView>(R.id.amber_name)
        amberNameTextView.text = GeneralFunctionsVariables.connectedAmberName
        loginButton = rootFragmentView.findViewById(R.id.login)
        setLoginButtonBehavior(loginButton, passwordEditext)

        return rootFragmentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // autologin
        if (AdvancedSettingsActivity.isAutoLogin) {
            // Puts the button in the same waiting state as a manual click before starting the
            // login.
            loginButton.isEnabled = false
            loginButton.text = getString(R.string.ambermanager_loading_please_wait)
            LoginAsyncTask(WeakReference(requireContext()), "admin1234",
                LoginClass())
                .executeOnExecutor(Executors.newCachedThreadPool())
            // Clearing the shared flag makes auto-login run only once; a later visit shows the
            // normal empty form.
            AdvancedSettingsActivity.isAutoLogin = false
        }
    }

    /**
     * Sends the login request off the main thread and hands a true or false result to the
     * callback.
     */
    private class LoginAsyncTask(private val weakContext: WeakReference<Context>,
                                 private val password: String, private val loginCallback: LoginInterface) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void?): Boolean {

            // build url
            val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp,
                "80",
                "/api/auth/auth")

            // build body
            val body = JSONObject()
            // The account name comes from a string resource, so the credentials are only added
            // while the context is still alive.
            weakContext.get()?.let {
                body.put("username", it.getString(R.string.const_default_account))
                body.put("password", password)
            }

            // create request
            val requestResponse = NetworkRequestFunctions.sendRequest(url, body, "POST",
                JSONObject(), 100000)

            if (NetworkRequestFunctions.isResponseValid(requestResponse, weakContext)) {
                val responseString = NetworkRequestFunctions.getSuccessResponseData(requestResponse,
                    weakContext)
                val code = NetworkRequestFunctions.getDesiredElementInResponseData(responseString,
                    "access_token", weakContext)
                // The token is kept in a shared static so later requests can use it; the returned
                // boolean is decided by isResponseValid alone.
                GeneralFunctionsVariables.authCode = code
                return true
            } else {
                return false
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // A null result counts as a failed login.
            loginCallback.onLoginOver(result ?: false)
        }
    }

    private fun setLoginButtonBehavior(loginButton: Button, passwordEditext: EditText) {
        // Disabling the button on each click prevents a second login while one is in flight; only
        // the failure path and NotifyClass turn it back on.
        loginButton.setOnClickListener{
            loginButton.isEnabled = false
            loginButton.text = getString(R.string.ambermanager_loading_please_wait)
            LoginAsyncTask(WeakReference(requireContext()), passwordEditext.text.toString(),
                LoginClass())
                .executeOnExecutor(Executors.newCachedThreadPool())
        }

    }

    /**
     * Inner class so it can reach loginButton and the fragment's parentFragment.
     */
    private inner class LoginClass : LoginInterface {
        override fun onLoginOver(success: Boolean) {

            // A null context means the fragment is detached, and the result is ignored, leaving
            // the button disabled.
            context?.let {
                if (success) {
                    // success, jump into next page
                    if (AdvancedSettingsActivity.isVolumeEncrypted) {
                        (parentFragment as? GroupFragment)?.goNextChildFragment(
                            DecryptVolumeFragment(), true)
                    } else {
                        // The fragment itself is passed so NotifyClass can navigate through its
                        // parent or reset its button.
                        GetNotifyGetAsyncTask(WeakReference(it),
                            NotifyClass(WeakReference(it), this@LoginStorageFragment))
                            .executeOnExecutor(Executors.newCachedThreadPool())
                    }

                } else {
                    // login fail, pop up alert
                    loginButton.isEnabled = true
                    loginButton.text = it.getString(R.string.ambermanager_all_login)
                    showAlertDialog(it.getString(R.string.ambermanager_dialogt_login_fail),
                        it.getString(R.string.ambermanager_all_try_again))
                }
            }

        }
    }

    companion object {
        /**
         * Takes a plain Fragment; navigation needs its parent to be a GroupFragment, and button
         * reset needs it to be a LoginStorageFragment.
         */
        class NotifyClass(private val weakContext: WeakReference<Context>,
                          private val fragment: Fragment) : NotifyInterface {
            override fun onGetResult(total: Int) {


                // For example, a total of 0 opens SystemTabFragment, 1 restarts the init wizard,
                // and 5 or the failure value -1 shows the error toast.
                when(total) {
                    0 -> {(fragment.parentFragment as? GroupFragment)?.
                    goNextChildFragment(SystemTabFragment(), true)}

                    1 -> {
                        weakContext.get()?.let {
                            // restart wizard
                            val intent = Intent(it, InitWizardActivity::class.java)
                            // Starts the wizard and then finishes the current activity, so going
                            // back does not return to this page.
                            it.startActivity(intent)
                            // finish the current activity
                            (it as Activity).finish()
                        }
                    }
                    else -> {
                        weakContext.get()?.let {
                            // unknown error
                            val debugText = it.getString(R.string.ambermanager_login_storage_fragment_status_err)
                            // The placeholder "%total" in the resource text is replaced with the
                            // number, for example "-1" after a failed request.
                            Toast.makeText(it, debugText.replace("%total", total.toString()),
                                Toast.LENGTH_SHORT).show()
                            // The login stays on this page, so its button is offered again.
                            (fragment as? LoginStorageFragment)?.run {
                                loginButton.isEnabled = true
                                loginButton.text = it.getString(R.string.ambermanager_all_login)
                            }
                        }
                    }
                }

            }
        }

    }
}
