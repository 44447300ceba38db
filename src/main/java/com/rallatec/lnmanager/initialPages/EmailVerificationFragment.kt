/*
 * Runs the page where the user enters the code mailed to a new cloud account, then activates that
 * account and links it. onCreate reads the wanted and old accounts and the cloud behavior from the
 * arguments. onCreateView builds the title, the explanation with the address coloured in, the
 * resend and register-another links and the verify button. Verifying runs VerifyEmailAsyncTask off
 * the main thread, and VerifyResultClass gets its result; on success it starts the login
 * inspection with AfterClass, which ends the page or shows a dialog. Resending runs
 * ResendVerificationMailAsyncTask, and AfterResendMailClass then starts a ten-second CountDown
 * that keeps the resend link locked.
 */
package com.rallatec.lnmanager.initialPages

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Space
import android.widget.TextView

import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.InitializationCompleteActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.AfterInterface
import com.rallatec.lnmanager.initialUtilities.CloudErrorHandler
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/**
 * Fields hold the argument values for the fragment's life; the view fields are lateinit and are
 * only valid after onCreateView has filled them.
 */
class EmailVerificationFragment : CustomFragment() {
    private var isInitSetup = true
    private var emailAddress=""
    private var emailPassword=""
    /**
     * Stay null when the bundle lacks them, and are handed unchanged to runLoginInspect after a
     * successful verification.
     */
    private var oldAddress: String? = null
    private var oldAccountPassword: String? = null
    private var cloudBehavior: CloudRelateFunctionsAndVariables.EnumCloudBehavior =
        CloudRelateFunctionsAndVariables.EnumCloudBehavior.INIT_CLOUD_CONNECTION
    private lateinit var explanation: TextView
    private lateinit var verificationCodeEditext: EditText
    private lateinit var verifyButton: Button
    /**
     * Counts association failures during initial setup only; AfterClass allows one retry dialog
     * before giving up.
     */
    private var pairingFailCount = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults above remain: initial setup, INIT_CLOUD_CONNECTION and
        // empty account and password strings.
        arguments?.let {
            oldAddress = it.getString("Old Cloud Account")
            oldAccountPassword = it.getString("Old Cloud Account Password")
            emailAddress = it.getString("Wanted Register Cloud Account") ?: ""
            emailPassword = it.getString("Wanted Register Cloud Account Password") ?: ""
            // The cast is to a non-null type, so any bundle passed to this fragment must carry
            // this key.
            cloudBehavior = it.getSerializable("Wanted Cloud Behavior") as CloudRelateFunctionsAndVariables.EnumCloudBehavior
            isInitSetup = it.getBoolean(
                "is_init_setup",
                isInitSetup
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.email_verification_page, container, false)
        setTitleBar(view)
        explanation = view.findViewById(R.id.explanation)
        // Reads emailAddress, so it relies on onCreate having already copied the arguments.
        setExplanation(explanation)
        // Must run before the next line: it assigns the lateinit verifyButton, and reading it
        // earlier would throw.
        setVerificationCodeBlock(view)
        setVerifyButtonBehavior(verifyButton)
        return view
    }
    private fun setTitleBar(rootView: View) {
        //Use the title bar for first time setup
        val titleForSteps = rootView.findViewById<View>(R.id.layout_email_verification_title_step)
        val titleForRegularPurpose =
            rootView.findViewById<View>(R.id.text_email_verification_title)
        val cancelButton =
            rootView.findViewById<View>(R.id.text_email_verification_cancel)
        // Initial setup shows the step title and hides cancel; otherwise the plain title and a
        // cancel button that closes the hosting activity are shown.
        if (isInitSetup) {
            titleForSteps.visibility = View.VISIBLE
            titleForRegularPurpose.visibility = View.GONE
            cancelButton.visibility = View.GONE
            setTitleMargin(
                rootView,
                getResources().getDimensionPixelOffset(R.dimen.margin_top_all_title),
                getResources().getDimensionPixelOffset(R.dimen.margin_top_all_title_step)
            )
        } else {
            titleForSteps.visibility = View.GONE
            titleForRegularPurpose.visibility = View.VISIBLE
            cancelButton.visibility = View.VISIBLE
            // Keeps the padding Space the same size as the cancel button; onDestroyView removes
            // this listener under the same isInitSetup condition.
            cancelButton.addOnLayoutChangeListener(titlePaddingResizer)
            cancelButton.setOnClickListener { v: View? -> activity?.finish() }
            setTitleMargin(
                rootView,
                getResources().getDimensionPixelOffset(R.dimen.margin_top_all_title_if_no_subtitle),
                getResources().getDimensionPixelOffset(R.dimen.margin_bottom_all_title_if_no_subtitle)
            )
        }
    }

    /**
     * Margins are only changed when the title already has MarginLayoutParams. Nothing calls
     * requestLayout, so this relies on running inside onCreateView, before the first layout pass.
     */
    private fun setTitleMargin(rootView: View, topMargin: Int, bottomMargin: Int) {
        val title = rootView.findViewById<View>(R.id.title)
        val titleLayoutParams = title.layoutParams
        if (titleLayoutParams != null && titleLayoutParams is ViewGroup.MarginLayoutParams) {
            titleLayoutParams.topMargin = topMargin
            titleLayoutParams.bottomMargin = bottomMargin
        }
    }
    private fun setVerificationCodeBlock(view:View){
        verificationCodeEditext = view.findViewById(R.id.verification_code_editext)
        //set the function of resend button
        val resend = view.findViewById<TextView>(R.id.resend)
        val resendOriginalText = requireContext().getString(R.string.ambermanager_registration_validate_resend)
        // Both links get the same green underlined styling from the shared helper before their
        // click handlers are attached.
        GeneralFunctionsVariables.setGreenTextUnderlineTextView(resend, resendOriginalText, WeakReference(requireContext()))
        setResendTextBehavior(view.findViewById<TextView>(R.id.resend))
        //set the function of register another email
        val registerAnotherEmail = view.findViewById<TextView>(R.id.enter_verification_or_register_another_email)
        val registerAnotherEmailOriginal = requireContext().getString(R.string.ambermanager_registration_validate_register_another_id)
        GeneralFunctionsVariables.setGreenTextUnderlineTextView(registerAnotherEmail, registerAnotherEmailOriginal, WeakReference(requireContext()))
        verifyButton = view.findViewById(R.id.verify)
        setRegisterAnotherEmailBehavior(view.findViewById<TextView>(R.id.enter_verification_or_register_another_email))
    }

    private fun setResendTextBehavior(resend: TextView) {
        resend.setOnClickListener { v: View? ->
            resend.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_registration_validate_send_new_code_countdown
                )
            )
            // Stays unclickable until CountDown.onFinish re-enables it. The countdown is started
            // only after a successful resend; a failed one re-enables it at once.
            resend.isClickable = false
            // Each click creates a new task on a new cached thread pool; the result returns on the
            // main thread through AfterResendMailClass.
            ResendVerificationMailAsyncTask(
                WeakReference(requireContext()),
                emailAddress,
                AfterResendMailClass(resend)
            ).executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    private fun setExplanation(explanation:TextView) {
        val original = requireContext().getString(R.string.ambermanager_registration_validate_explanation)
        val originalWithEmail = SpannableStringBuilder(original)
        val emailAddressIndex = originalWithEmail.indexOf("%email")
        val emailAddressEndIndex = if(emailAddressIndex>=0) emailAddressIndex + "%email".length else -1
        // With no placeholder the text is shown unchanged. An empty address gives a zero-length
        // span.
        if(emailAddressIndex>=0){
            originalWithEmail.replace(emailAddressIndex, emailAddressEndIndex, emailAddress)
            // INCLUSIVE_EXCLUSIVE means text later inserted at the start of the address takes the
            // colour, and text inserted at its end does not.
            originalWithEmail.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.text_registration_validate_code_sent_email_text)),
                emailAddressIndex,
                emailAddressIndex + emailAddress.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        explanation.setText(originalWithEmail, TextView.BufferType.SPANNABLE)
    }

    private fun setVerifyButtonBehavior(verifyButton:Button){
        verifyButton.setOnClickListener {
            // The code is read from the field at click time, so an empty field is still sent; the
            // server's answer decides the result.
            VerifyEmailAsyncTask(
                WeakReference(requireContext()),
                verificationCodeEditext.text.toString(),
                emailAddress, emailPassword,
                VerifyResultClass()
            ).executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    override fun onDestroyView() {
        // The view is still present here because super.onDestroyView runs after the listener is
        // removed.
        val cancel = view!!.findViewById<View>(R.id.text_email_verification_cancel)
        if (cancel != null && !this.isInitSetup) {
            cancel.removeOnLayoutChangeListener(titlePaddingResizer)
        }
        super.onDestroyView()
    }
    /**
     * Property initialised at construction, so it already exists when setTitleBar registers it in
     * onCreateView.
     */
    private val titlePaddingResizer =
        View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val titlePadding = view!!.findViewById<Space>(R.id.space_email_verification_title_padding)
            if (titlePadding != null) {
                val params = titlePadding.layoutParams
                if (params != null) {
                    // Resizes only when width or height actually changed. This skips pure moves
                    // and avoids a requestLayout on every layout pass.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                        params.width = v.width
                        params.height = v.height
                        titlePadding.requestLayout()
                    }
                }
            }
        }

    private fun setRegisterAnotherEmailBehavior(registerAnotherEmail: TextView) {
        registerAnotherEmail.setOnClickListener { v: View? ->
            val setCloudAssociationFragment =SetCloudAssociationFragment()
            val setCloudAssociationFragmentArguments = Bundle()
            // Sends "Data For Next" as false and passes isInitSetup on, so the next page keeps the
            // same title mode.
            setCloudAssociationFragmentArguments.putBoolean("Data For Next", false)
            setCloudAssociationFragmentArguments.putBoolean(
                "is_init_setup",
                isInitSetup
            )
            setCloudAssociationFragment.setArguments(setCloudAssociationFragmentArguments)
            val manager = requireFragmentManager()
            GeneralFunctionsVariables.goNextFragment(
                setCloudAssociationFragment,
                manager,
                false,
                true
            )
        }
    }

    /**
     * A new instance is made for every resend result, so second starts again at 10 each time.
     */
    private class CountDown(
        resend: TextView,
        weakContext: WeakReference<Context?>
    ) :
        CountDownTimer(10000L, 1000L) {
        private val resend: TextView
        private val weakContext: WeakReference<Context?>
        private var second = 10

        init {
            this.resend = resend
            this.weakContext = weakContext
        }

        /**
         * Also called directly, with no timer, after a failed resend. The label is restored only
         * while the context is alive, but the link always becomes clickable again.
         */
        override fun onFinish() {
            val context = weakContext.get()
            if (context != null) {
                resend.text = context.getString(R.string.ambermanager_registration_validate_resend)
                GeneralFunctionsVariables.setGreenTextUnderlineTextView(
                    resend,
                    context.getString(R.string.ambermanager_registration_validate_resend),
                    weakContext
                )
            }
            resend.isClickable = true
        }

        /**
         * The shown number comes from second, not from millisUntilFinished. Each tick shows the
         * current value and then lowers it, so the label reads 10, 9, 8 and so on.
         */
        override fun onTick(millisUntilFinished: Long) {
            val context = weakContext.get()
            if (context != null) {
                resend.text = context.getString(R.string.ambermanager_all_resend)
                    .replace("%count", (second--).toString())
            }
        }
    }

    /**
     * Retry repeats the association with the same account, password and callback. A second
     * ASSOCIATION error therefore comes back to AfterClass and is counted again.
     */
    private fun showAssociationRetryDialog(account: String, password: String, callBack: AfterInterface) {
        showAlertDialog(
            getString(R.string.ambermanager_local_user_pairing_error),
            getString(R.string.ambermanager_association_pairing_fail),
            { v: View? ->
                CloudRelateFunctionsAndVariables.SetCloudAssociationAsyncTask(
                    WeakReference<DialogOwner?>(this),
                    account,
                    password,
                    callBack
                ).executeOnExecutor(Executors.newCachedThreadPool())
            },
            getString(R.string.ambermanager_all_retry)
        )
    }

    private fun showAssociationErrorDialog() {
        showAlertDialog(
            this.getString(R.string.ambermanager_use_exist_account_pairing_fail),
            this.getString(R.string.ambermanager_all_try_again)
        )
    }

    /**
     * Confirming goes to the completion screen during initial setup, or else just closes the
     * hosting activity.
     */
    private fun showCloudAdminExistDialog() {
        showAlertDialog(
            this.getString(R.string.ambermanager_use_exist_account_pairing_fail),
            this.getString(R.string.ambermanager_get_cloud_admin_exist),
            { v: View? ->
                if (isInitSetup) {
                    goToSetupCompletePage()
                } else {
                    activity?.finish()
                }
            }
        )
    }

    /**
     * Does nothing once the fragment has no activity. Otherwise it opens
     * InitializationCompleteActivity with the pairing-failure flag and finishes the current
     * activity.
     */
    private fun goToSetupCompletePage(pairingFail: Boolean = false) {
        val activity = this.activity
        if (activity != null) {
            val intent = Intent()
            intent.setClass(activity, InitializationCompleteActivity::class.java)
            intent.putExtra("com.rallatec.lnmanager.ShowPairingFailure", pairingFail)
            startActivity(intent)
            activity.finish()
        }
    }

    private inner class AfterClass : AfterInterface {
        override fun onGetError(errorDescription: String, errorCode: AfterInterface.ErrorCode) {
            // Callbacks can arrive after the fragment is detached; without a context no dialog can
            // be shown, so the error is dropped.
            if (context == null) return
            if (errorCode === AfterInterface.ErrorCode.ASSOCIATION) { //Cloud's error
                if (isInitSetup) {
                    debugMsg(Log.WARN, "Cloud association failed")
                    // Post-increment: the first failure compares 0 < 1 and shows the retry dialog,
                    // with the count now 1. The second compares 1 < 1 and goes to the completion
                    // page with pairingFail set to true.
                    if (pairingFailCount++ < 1) {
                        showAssociationRetryDialog(emailAddress, emailPassword, this)
                    } else {
                        goToSetupCompletePage(true)
                    }
                } else {
                    debugMsg(Log.ERROR, "Cloud association failed")
                    showAssociationErrorDialog()
                }
            } else if (errorCode === AfterInterface.ErrorCode.CLOUD_ADMIN_EXIST) { //Cloud already has exist Admin
                debugMsg(Log.WARN, "Cloud admin has already been existed")
                showCloudAdminExistDialog()
            } else {
                // Any other error code shows the description it came with under a generic error
                // title.
                showAlertDialog(
                    getString(R.string.ambermanager_all_error_title),
                    errorDescription
                )
            }
        }

        /**
         * Always finishes the hosting activity, unless the page has already left it. Only the
         * initial setup path with INIT_CLOUD_CONNECTION opens the completion screen first. Every
         * other path reports RESULT_OK to the caller.
         */
        override fun onFinishCloudBehavior(
            account: String,
            password: String,
            accountStatusType: CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus
        ) {
            if (context == null) return
            if (cloudBehavior === CloudRelateFunctionsAndVariables.EnumCloudBehavior.INIT_CLOUD_CONNECTION) {
                if (isInitSetup) {
                    val intent = Intent()
                    intent.setClass(
                        requireActivity(),
                        InitializationCompleteActivity::class.java
                    )
                    startActivity(intent)
                } else {
                    activity?.setResult(Activity.RESULT_OK)
                }
            } else {
                requireActivity().setResult(Activity.RESULT_OK)
            }
            // Reached on every branch above, so the page is left whether or not a result was set.
            requireActivity().finish()
        }
    }
    private inner class VerifyResultClass:VerifyInterface{
        override fun onVerifyFinish(success: Boolean, activeResults: String) {
            if (context == null) return
            if(success){
                // Both the old and new credentials go to the inspection, together with the account
                // status string from resources; AfterClass gets its outcome.
                CloudRelateFunctionsAndVariables.CloudAddress.runLoginInspect(
                    WeakReference(this@EmailVerificationFragment),
                    oldAddress,
                    oldAccountPassword,
                    emailAddress,
                    emailPassword,
                    requireContext().getString(R.string.const_active_cloud_account_status),
                    AfterClass()
                )
            }
            else{
                // Takes the server's "error" element and keeps the part before the first colon.
                // For example, a value "X:Y" gives "X", which is mapped to readable text.
                val error = NetworkRequestFunctions.getDesiredElementInResponseData(activeResults, "error").split(':')
                val readableError = CloudErrorHandler.handleActive(WeakReference(requireContext()), error[0])
                showAlertDialog(
                    requireContext().getString(R.string.ambermanager_all_error_title),
                    readableError
                )
            }
        }
    }
    private inner class AfterResendMailClass(val resend:TextView): AfterResendMail {
        override fun afterResendMailStep(success: Boolean) {
            // apply builds the timer either way: on success start() begins the countdown, and on
            // failure onFinish() restores the label at once.
            CountDown(resend, WeakReference(context)).apply { if (success) start() else onFinish() }
        }
    }

    interface AfterResendMail{
        fun afterResendMailStep(success: Boolean)
    }

    /**
     * Posts the account to the resend_activation endpoint. The result is true only when the
     * context is still alive and the response is valid.
     */
    private class ResendVerificationMailAsyncTask(private val weakContext: WeakReference<Context?>, private val userAccount:String,
                                          private val afterResendMailCallback:AfterResendMail)
        : AsyncTask<Void?, Void?, Boolean>() {

        protected override fun doInBackground(vararg voids: Void?): Boolean {
            val parameters = JSONObject()
            val context = weakContext.get()
            if(context!=null) {
                parameters.put("user_account", userAccount)
                val resendUrl = NetworkRequestFunctions.buildRequestUrl("https://", CloudRelateFunctionsAndVariables.CloudAddress.cloudServerAddress, "/life/v1/account/resend_activation")
                val resendResponse =  NetworkRequestFunctions.sendRequest(resendUrl, parameters, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"), NetworkRequestFunctions.DEFAULT_TIMEOUT)
                return NetworkRequestFunctions.isResponseValid(resendResponse)
            }
            return false
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            // The countdown starts only on a valid response. A failed resend gives the label back
            // at once.
            afterResendMailCallback.afterResendMailStep(success)
        }
    }

    /**
     * Activates the account with the code, then asks for the account status. It keeps the
     * activation response so a failure can report the server's error.
     */
    private    class VerifyEmailAsyncTask(private val weakContext: WeakReference<Context?>, private val verifyCode:String,
                                          private val userAccount:String, private val userPassword:String,
                                          private val verifyCallback:VerifyInterface)
        : AsyncTask<Void, Void, Boolean>() {
        /**
         * Set only in onPreExecute, and only while the context is alive.
         */
        private lateinit var dialog: Dialog
        private var activeResponse = ""
        override fun onPreExecute()
        {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                // A loading dialog covers the page while both requests run.
                dialog = Dialog(context)
                GeneralFunctionsVariables.showLoadingWaitDialog(
                    dialog,
                    context.getString(R.string.ambermanager_dialogc_sending_verification_code)
                )
            }
        }
        protected override fun doInBackground(vararg voids: Void?): Boolean {
            val parameters = JSONObject()
            val context = weakContext.get()
            if(context!=null) {
                parameters.put("account", userAccount)
                parameters.put("password", userPassword)
                parameters.put("token", verifyCode)
                val activeUrl = NetworkRequestFunctions.buildRequestUrl("https://", CloudRelateFunctionsAndVariables.CloudAddress.cloudServerAddress, "/life/v1/cloud/account/active")
                activeResponse = NetworkRequestFunctions.sendRequest(activeUrl, parameters, "POST", NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"), NetworkRequestFunctions.DEFAULT_TIMEOUT)
                // The status request is sent only when activation succeeded and the context is
                // still alive.
                if(NetworkRequestFunctions.isResponseValid(activeResponse)&&weakContext.get()!=null){
                    val getAccountStatusParameters = JSONObject()
                    getAccountStatusParameters.put("user_account", userAccount)
                    val getAccountStatusUrl = NetworkRequestFunctions.buildRequestUrl(
                        "https://", CloudRelateFunctionsAndVariables.CloudAddress.cloudServerAddress, "/life/v1/account/get_status")
                    val getAccountStatusResponse = NetworkRequestFunctions.sendRequest(
                        getAccountStatusUrl, getAccountStatusParameters, "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)
                    if(NetworkRequestFunctions.isResponseValid(getAccountStatusResponse)){
                        try {
                            // A missing "status" key or malformed data throws a JSONException,
                            // which is caught and leads to false.
                            val data = JSONObject(NetworkRequestFunctions.getSuccessResponseData(getAccountStatusResponse))
                            if(weakContext.get()!=null) {
                                // True only when the status equals "ACTIVE" and the context still
                                // exists. Every other path falls through to false.
                                return (data.get("status") == "ACTIVE")
                            }
                        }
                        catch(ignore: JSONException){}
                    }
                }
            }
            return false
        }
        protected override fun onPostExecute(success:Boolean) {
            super.onPostExecute(success)
            // The callback runs before the loading dialog is dismissed, so a follow-up dialog or
            // login step starts while it is still showing.
            verifyCallback.onVerifyFinish(success, activeResponse)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        }
    }
    /**
     * Implemented by VerifyResultClass; activeResults is the raw activation response and is used
     * to build the error message on failure.
     */
    interface VerifyInterface{
        fun onVerifyFinish(success: Boolean, activeResults:String)
    }
}
