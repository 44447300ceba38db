/*
 * A setup-wizard page where the user either keeps a fixed default admin password or types and
 * confirms a new one. onCreateView binds the views and wires the checkbox, the show-password eye
 * and the Next button. With the box ticked, Next goes straight to CloudAssociationOptionFragment.
 * Otherwise both fields are validated, and a background task POSTs the new password to
 * connectedAmberIp behind a loading dialog. The task reports back through OnAsyncTaskFinishClass,
 * which navigates on success or shows an alert on failure.
 */
package com.rallatec.lnmanager.initialPages

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.InputEyeClickListener
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.dismissDialogIfShowing
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.goNextFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.isConfirmPasswordValid
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.isLocalPasswordValid
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.setTransformationMethod
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.showLoadingWaitDialog
import com.rallatec.lnmanager.GeneralFunctionsVariables.OnAsyncTaskFinishInterface
import com.rallatec.lnmanager.InitWizardActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getJsonObjectWithAuth
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.isResponseValid
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONObject

class SetAdminPasswordFragment : CustomFragment() {
    /**
     * These views are bound in onCreateView; the click and check listeners read them, so they must
     * not run before the view exists.
     */
    private lateinit var applyDefaultPasswordCheckBox: CheckBox
    private lateinit var passwordBlock: LinearLayout
    private lateinit var passwordEditext: EditText
    private lateinit var passwordTryAgainTextView: TextView
    private lateinit var passwordRulesLayout: LinearLayout
    private lateinit var confirmPasswordBlock: LinearLayout
    private lateinit var confirmPasswordEditext: EditText
    private lateinit var confirmPasswordTryAgainTextView: TextView
    /**
     * Shared by the eye toggle and the checkbox listener, so the checkbox can force the password
     * to be visible when it fills in the default.
     */
    private lateinit var passwordInputEyeClickListener: GeneralFunctionsVariables.Companion.InputEyeClickListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A weak reference lets the background step task run without keeping the Activity context
        // alive.
        val weakContext = WeakReference(requireContext())
        InitWizardActivity.GetInitWizardStep(weakContext, 2, false).executeOnExecutor(Executors.newCachedThreadPool())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.set_admin_password_page, container, false)

        applyDefaultPasswordCheckBox = view.findViewById(R.id.apply_default_password_checkbox)
        passwordBlock = view.findViewById(R.id.password_block)
        passwordEditext = view.findViewById(R.id.password_editext)
        passwordTryAgainTextView = view.findViewById(R.id.password_check_rule_try_again)
        passwordRulesLayout = view.findViewById(R.id.password_rules)

        confirmPasswordBlock = view.findViewById(R.id.confirm_password_block)
        confirmPasswordEditext = view.findViewById(R.id.confirm_password_editext)
        confirmPasswordTryAgainTextView = view.findViewById(R.id.confirm_password_check_rule_try_again)

        setApplyDefaultPasswordTextView(view.findViewById(R.id.apply_default_password_info))
        val applyDefaultPasswordInfoBlock =
            view.findViewById<RelativeLayout>(R.id.apply_default_password_block)
                .findViewById<RelativeLayout>(R.id.apply_default_password_info_block)
        // This listener is registered before setInputEyeBehavior assigns
        // passwordInputEyeClickListener. That works because the lambda reads the field only when
        // the box is toggled, after onCreateView has finished.
        setApplyDefaultPasswordCheckBoxBehavior(applyDefaultPasswordCheckBox, applyDefaultPasswordInfoBlock,
            passwordBlock, confirmPasswordBlock)
        setInputEyeBehavior(view)
        setNextButtonBehavior(view.findViewById(R.id.next))

        return view
    }

    private fun setInputEyeBehavior(view: View) {
        val editexts = arrayOf(passwordEditext, confirmPasswordEditext)
        // Both fields start masked (false); the eye listener then switches them together.
        setTransformationMethod(false, *editexts)
        val passwordInputEyeImageView = view.findViewById<ImageView>(R.id.password_input_eye)
        passwordInputEyeClickListener =
            InputEyeClickListener(passwordInputEyeImageView, passwordEditext, confirmPasswordEditext)
        val passwordInputEyeBlock = view.findViewById<RelativeLayout>(R.id.password_input_eye_block)
        passwordInputEyeBlock.setOnClickListener(passwordInputEyeClickListener)
    }

    private fun setApplyDefaultPasswordTextView(applyDefaultPasswordInfo: TextView) {
        val applyDefaultPasswordInfoText = requireContext().getString(R.string.ambermanager_admin_password_warning)
        val spannableString = SpannableString(applyDefaultPasswordInfoText)
        val boldSpan = StyleSpan(Typeface.BOLD)
        // The bold span runs from index 0 up to the first colon, so the resource text needs a
        // colon. For example, a colon at index 7 bolds characters 0 to 6 and leaves the colon
        // itself plain.
        spannableString.setSpan(boldSpan, 0, applyDefaultPasswordInfoText.indexOf(':'), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        applyDefaultPasswordInfo.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    private fun setApplyDefaultPasswordCheckBoxBehavior(
        applyDefaultPasswordCheckBox: CheckBox,
        applyDefaultPasswordInfoBlock: RelativeLayout,
        passwordBlock: LinearLayout,
        confirmPasswordBlock: LinearLayout
    ) {
        // Looked up inside passwordBlock so it can be disabled while the default password is
        // applied.
        val passwordInputEyeBlock = passwordBlock.findViewById<RelativeLayout>(R.id.password_input_eye_block)
        // Each toggle clears earlier error styling first, so a stale "try again" never shows for a
        // field whose content was just replaced.
        applyDefaultPasswordCheckBox.setOnCheckedChangeListener { _, isChecked ->
            clearTryAgainVisibility()

            // Ticking the box fills in the fixed default; unticking empties the field so the user
            // must type their own.
            passwordEditext.setText(if(isChecked) "admin1234" else "")
            // The confirmation field is always cleared, because it is hidden when ticked and must
            // be retyped when unticked.
            confirmPasswordEditext.setText("")

            passwordEditext.isEnabled = !isChecked
            passwordInputEyeBlock.isEnabled = !isChecked
            // The default is shown in clear text, while the field and eye are disabled so it
            // cannot be edited or re-masked.
            passwordInputEyeClickListener.setPasswordVisibility(isChecked)
            confirmPasswordBlock.visibility = if (isChecked) View.GONE else View.VISIBLE
            applyDefaultPasswordInfoBlock.visibility = if (isChecked) View.VISIBLE else View.GONE
            passwordRulesLayout.visibility = if (isChecked) View.GONE else View.VISIBLE
        }
    }

    /**
     * Resets both inputs to the normal selector background and hides both error labels; it is used
     * before every new validation and on every checkbox change.
     */
    private fun clearTryAgainVisibility() {
        passwordEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        passwordTryAgainTextView.visibility = View.GONE
        confirmPasswordEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        confirmPasswordTryAgainTextView.visibility = View.GONE
    }

    private fun setNextButtonBehavior(nextButton: Button) {
        nextButton.setOnClickListener {
            clearTryAgainVisibility()

            // The default path sends no request and goes directly to the next page.
            if (applyDefaultPasswordCheckBox.isChecked)
                goNextFragment(CloudAssociationOptionFragment(), requireFragmentManager())
            else {
                // The && short-circuits, so the confirmation is checked only once the first
                // password passes the local rules.
                if (isLocalPasswordValid(passwordEditext, passwordTryAgainTextView, requireContext()) &&
                    isConfirmPasswordValid(passwordEditext, confirmPasswordEditext, confirmPasswordTryAgainTextView,
                        requireContext()))
                    // The task receives the password as a String and an inner callback, so it
                    // touches no views of this fragment itself.
                    SetLocalAdminPasswordAsyncTask(WeakReference(requireContext()), passwordEditext.text.toString(),
                        OnAsyncTaskFinishClass()).executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    private class SetLocalAdminPasswordAsyncTask(
        private val weakContext: WeakReference<Context>,
        private val newAdminPassword: String,
        private val onAsyncTaskFinishCallback: OnAsyncTaskFinishInterface
    ) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Assigned only in onPreExecute when the context is still reachable.
         */
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            // If the context has already gone, no dialog is created.
            weakContext.get()?.let {
                dialog = Dialog(it)
                showLoadingWaitDialog(dialog, it.getString(R.string.ambermanager_loading_please_wait))
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            var responseIsValid = false
            // Without a live context no request is sent and the result stays false, which ends in
            // onFail.
            weakContext.get()?.let {
                val jsonObject = JSONObject()
                // The request body has the form {"option":{"password":newAdminPassword}}.
                jsonObject.putOpt("option", JSONObject().put("password", newAdminPassword))
                val url = buildRequestUrl("http://", connectedAmberIp, "80",
                    "/api/user/modify_personal_info")
                // A POST with an auth header object built from an empty JSONObject and
                // "authorization_code". The result comes from isResponseValid on whatever
                // sendRequest returns.
                val response = sendRequest(url, jsonObject, "POST", getJsonObjectWithAuth(JSONObject(),
                    "authorization_code"), DEFAULT_TIMEOUT)
                responseIsValid = isResponseValid(response)
            }
            return responseIsValid
        }

        override fun onPostExecute(responseIsValid: Boolean?) {
            super.onPostExecute(responseIsValid)
            // The loading dialog is dismissed before either callback runs, so the next page or the
            // alert is not covered by it.
            dismissDialogIfShowing(dialog)
            // Comparing with true also treats a null result as a failure.
            if (responseIsValid == true) onAsyncTaskFinishCallback.onSuccess()
            else onAsyncTaskFinishCallback.onFail()
        }
    }

    /**
     * An inner class, so it can reach fragmentManager, context and showAlertDialog of this
     * fragment when the task finishes.
     */
    private inner class OnAsyncTaskFinishClass : OnAsyncTaskFinishInterface {
        override fun onSuccess() {
            // If the fragment is no longer attached, fragmentManager is null and navigation is
            // skipped.
            goNextFragment(CloudAssociationOptionFragment(), fragmentManager ?: return, true)
        }

        override fun onFail() {
            // The check returns early when the fragment has lost its context, so requireContext
            // below does not throw after detachment.
            if (context == null) return
            showAlertDialog(
                requireContext().getString(R.string.ambermanager_all_more_information_title),
                requireContext().getString(R.string.ambermanager_dialogc_something_went_wrong)
            )
        }
    }
}
