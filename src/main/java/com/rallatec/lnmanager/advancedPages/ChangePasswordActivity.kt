/*
 * Lets the user set a new password for the account named in the launching intent. A watcher on
 * each password field enables the apply button only while both fields hold text. Pressing apply
 * clears old error styling and runs the local rule check, then the confirmation check; only if
 * both pass does a background task post the username and new password to the connected address. A
 * loading dialog shows during the request, and on success the activity closes, otherwise an error
 * alert appears.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView
import com.rallatec.lnmanager.CustomActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

class ChangePasswordActivity: CustomActivity() {
    private lateinit var passwordEditext: EditText
    private lateinit var passwordTryAgain: TextView
    private lateinit var confirmPasswordEditext: EditText
    private lateinit var confirmPasswordTryAgain: TextView
    private lateinit var apply: Button

    /**
     * Assigned in onCreate from the "name" extra, falling back to an empty string when that extra
     * is absent, and shown in the read-only account field.
     */
    private lateinit var userName: String

    // Resizes the title padding space to match the cancel view whenever its size changes
    private val titleStartPaddingInflater = View.OnLayoutChangeListener {
        v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        val space = findViewById<Space>(R.id.space_change_password_title_padding)
        space?.layoutParams?.let {
            layoutParams ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                layoutParams.width = v.width
                layoutParams.height = v.height
                space.requestLayout()
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.change_password_page)

        intent.extras?.let {
            userName = it.getString("name") ?: ""
        }

        passwordEditext = findViewById(R.id.password_editext)
        passwordTryAgain = findViewById(R.id.password_check_rule_try_again)
        confirmPasswordEditext = findViewById(R.id.confirm_password_editext)
        confirmPasswordTryAgain = findViewById(R.id.confirm_password_check_rule_try_again)
        apply = findViewById(R.id.apply)

        val accountEdittext: EditText = findViewById(R.id.account_editext)

        accountEdittext.setText(userName)

        GeneralFunctionsVariables.setTransformationMethod(false,*arrayOf(passwordEditext,confirmPasswordEditext))

        // Both fields get a watcher with the same pair of fields, so editing either one
        // re-evaluates the apply button.
        confirmPasswordEditext.addTextChangedListener(PasswordChangeListener(apply,passwordEditext,
            confirmPasswordEditext))
        passwordEditext.addTextChangedListener(PasswordChangeListener(apply,passwordEditext,
            confirmPasswordEditext))

        setApplyBehavior(apply)

        setCancelBehavior(findViewById(R.id.cancel))

        val inputEyeBlock: RelativeLayout = findViewById(R.id.input_eye_block)
        val inputEye: ImageView = findViewById(R.id.input_eye)

        inputEyeBlock.setOnClickListener(GeneralFunctionsVariables.Companion.InputEyeClickListener(inputEye,
            passwordEditext,confirmPasswordEditext))

        findViewById<TextView>(R.id.cancel)?.addOnLayoutChangeListener(titleStartPaddingInflater)
    }

    override fun onDestroy() {
        // Removing the listener here stops the cancel view from holding the activity's layout
        // callback after destruction.
        findViewById<TextView>(R.id.cancel)?.removeOnLayoutChangeListener(titleStartPaddingInflater)
        super.onDestroy()
    }

    private fun setCancelBehavior(cancelTextview: TextView) {
        cancelTextview.setOnClickListener { finish() }
    }

    private fun setApplyBehavior(applyButton: Button) {
        applyButton.setOnClickListener {
            // Resetting the fields first means warnings from an earlier failed attempt do not
            // remain once the user corrects the input.
            clearPasswordEditextBackground()
            if(GeneralFunctionsVariables.isLocalPasswordValid(passwordEditext,passwordTryAgain,this)) {
                // Confirmation is checked only after the password itself passes the local rules,
                // so at most one group of warnings is shown per press.
                if (GeneralFunctionsVariables.isConfirmPasswordValid(passwordEditext,confirmPasswordEditext,confirmPasswordTryAgain,this)) {
                    // The activity is wrapped in a WeakReference so the running task does not keep
                    // a finished activity in memory.
                    ChangePasswordAsyncTask(WeakReference(this),userName,
                        passwordEditext.text.toString())
                        .executeOnExecutor(Executors.newCachedThreadPool())
                }
            }
        }
    }

    private fun clearPasswordEditextBackground() {
        passwordEditext.background = ContextCompat.getDrawable(this,R.drawable.editext_normal)
        passwordTryAgain.visibility = View.GONE
        confirmPasswordEditext.background = ContextCompat.getDrawable(this,R.drawable.editext_normal)
        confirmPasswordTryAgain.visibility = View.GONE
    }

    /**
     * Runs the password change request off the main thread, with onPreExecute, doInBackground and
     * onPostExecute in that order.
     */
    private class ChangePasswordAsyncTask(private val weakContext: WeakReference<Context>,
                                          private val userName: String,
                                          private val newPassword: String): AsyncTask<Void,Void,Boolean>() {
        /**
         * Created in onPreExecute only when the activity is still reachable; onPostExecute reads
         * it only in that same case.
         */
        private lateinit var dialog: Dialog

        override fun doInBackground(vararg params: Void?): Boolean {
            val context = weakContext.get()
            val requestJsonObject = JSONObject()
            if (context != null) {
                requestJsonObject.put("username",userName)

                val options = JSONObject()
                options.put("password",newPassword)
                // The request body therefore looks like {"username": name, "option": {"password":
                // newPassword}}.
                requestJsonObject.putOpt("option",options)

                // The URL is assembled from scheme, the address stored in
                // GeneralFunctionsVariables.connectedAmberIp, port 80 and the modify_user path.
                val requestUrl = NetworkRequestFunctions
                    .buildRequestUrl("http://",GeneralFunctionsVariables.connectedAmberIp,
                        "80","/api/user/modify_user")
                val response = NetworkRequestFunctions.sendRequest(requestUrl,requestJsonObject,
                    "POST", NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                // The boolean from isResponseValid decides in onPostExecute whether the screen
                // closes or an error alert shows.
                return NetworkRequestFunctions.isResponseValid(response,weakContext)
            }
            // Reached only when the activity has already been collected; no request is sent, and
            // onPostExecute then finds no activity and does nothing.
            return true
        }

        override fun onPreExecute() {
            super.onPreExecute()
            weakContext.get()?.let{
                dialog = Dialog(it)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog,
                    it.getString(R.string.ambermanager_loading_please_wait))
            }
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            val context = weakContext.get()
            // The type check both skips a vanished activity and gives access to finish and
            // showAlertDialog.
            if (context is ChangePasswordActivity) {
                GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                if (result) {
                    context.finish()
                } else {
                    context.showAlertDialog(context.getString(R.string.ambermanager_all_error_title),
                        context.getString(R.string.ambermanager_dialogc_change_pwd_err))
                }
            }
        }

    }

    class PasswordChangeListener(private val apply: Button,private val passwordEditText:EditText,
                                 private val confirmPasswordEditText:EditText): TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Reads both fields' current text rather than s, so one watcher class serves either
            // field; for example, "abc" with an empty confirmation leaves apply disabled.
            apply.isEnabled = passwordEditText.text.isNotEmpty() && confirmPasswordEditText.text.isNotEmpty()
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }
}
