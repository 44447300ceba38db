/*
 * Shows a cloud account screen that either logs in to an existing account or registers a new one,
 * chosen by the "Data For Next" argument, and that behaves as a setup step or as a standalone
 * page, chosen by "is_init_setup". onCreateView binds the input fields and then configures the
 * title bar, back arrow, password eye toggle, mode-specific texts and Next button in a fixed
 * chain. onActivityCreated starts a background fetch of the cloud host, which later becomes the
 * forgot-password link. Pressing Next validates the input and starts an account-status task;
 * GetStatusClass then runs login or register inspection with an AfterClass callback. AfterClass
 * moves on to the completion activity, finishes with RESULT_OK, opens EmailVerificationFragment,
 * or shows an error or retry dialog, and all these callbacks share isLogin, isInitSetup and
 * pairingFailCount.
 */
package com.rallatec.lnmanager.initialPages

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.InitializationCompleteActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.AfterInterface
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import com.rallatec.lnmanager.initialUtilities.GetCloudUrlInterface
import com.rallatec.lnmanager.initialUtilities.GetStatusInterface
import android.content.Context
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class SetCloudAssociationFragment : CustomFragment() {
    private lateinit var cloudAccountEditext: EditText
    private lateinit var cloudAccountTryAgainTextView: TextView
    private lateinit var cloudAccountPasswordEditText: EditText
    private lateinit var cloudAccountPasswordTryAgainTextView: TextView
    private lateinit var cloudAccountConfirmPasswordBlock: LinearLayout
    private lateinit var cloudAccountConfirmPasswordEditext: EditText
    private lateinit var cloudAccountConfirmPasswordTryAgainTextView: TextView
    private lateinit var forgetPasswordTextView: TextView
    /**
     * True selects login mode: the confirm-password block and password tips are hidden,
     * forgot-password is shown, and runLoginInspect is used. False means registration. It is set
     * only in onCreate, from the arguments, and stays false when no arguments are given.
     */
    private var isLogin = false

    /**
     * Counts association failures during initial setup for the fragment's lifetime. This lets the
     * retry dialog be offered once; the next failure leaves for the completion page.
     */
    private var pairingFailCount = 0
    /**
     * Stays true unless the arguments pass "is_init_setup" as false. It decides whether the step
     * header or the cancel text is shown, and whether success leads to
     * InitializationCompleteActivity or only finishes the activity. It is also forwarded to
     * EmailVerificationFragment.
     */
    private var isInitSetup = true

    // Resize the back arrow to the width of the laid-out view whenever that width changes.
    private val backIconResizer = View.OnLayoutChangeListener { v, left, _, right, _, oldLeft, _, oldRight, _ ->
        view!!.findViewById<ImageView>(R.id.native_arrow_back)?.let { arrow ->
            arrow.layoutParams?.let {
                // Acts only when the cancel text's width really changed. For example, a width
                // change from 0 to 120 sets the arrow to 120 and requests layout, while a later
                // pass from 120 to 120 does nothing. The view!! lookup relies on this listener
                // being removed in onDestroyView.
                if (right - left != oldRight - oldLeft) {
                    it.width = v.width
                    arrow.requestLayout()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The current field value, true, is the default, so a missing key keeps the
            // initial-setup layout.
            isInitSetup = it.getBoolean("is_init_setup", isInitSetup)
            // A missing key yields false, which means registration mode.
            isLogin = it.getBoolean("Data For Next")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each also block receives the same inflated root and returns it, so the steps run in
        // order and the root is what onCreateView returns. The lateinit fields must be assigned in
        // this first block, because setInputEyeBehavior, setLatticeNestLayout and the Next
        // listener read them.
        return inflater.inflate(R.layout.set_cloud_association_page, container, false)!!.also {
            cloudAccountEditext = it.findViewById(R.id.cloud_account_editext)
            cloudAccountTryAgainTextView = it.findViewById(R.id.cloud_account_check_rule_try_again)
            cloudAccountPasswordEditText = it.findViewById(R.id.cloud_account_password_editext)
            cloudAccountPasswordTryAgainTextView = it.findViewById(R.id.cloud_account_password_check_rule_try_again)
            cloudAccountConfirmPasswordBlock = it.findViewById(R.id.cloud_account_confirm_password_block)
            cloudAccountConfirmPasswordEditext = it.findViewById(R.id.cloud_account_confirm_password_editext)
            cloudAccountConfirmPasswordTryAgainTextView =
                it.findViewById(R.id.cloud_account_confirm_password_check_rule_try_again)
            // Automatically lowercase characters on input.
            cloudAccountEditext.filters += GeneralFunctionsVariables.LowerCaseInputFilter
            // Only the styled text is set here. The clickable link is attached later by
            // GetCloudUrlCallback, once the host lookup returns.
            forgetPasswordTextView = it.findViewById(R.id.forget_password)
            val html = requireContext().getString(R.string.ambermanager_all_forgot_password)
            GeneralFunctionsVariables.setGreenTextUnderlineTextView(forgetPasswordTextView, html, WeakReference(requireContext()))
        }.also {
            setTitleBar(it)
        }.also {
            setNativeArrowBackBehavior(it.findViewById(R.id.native_arrow_back))
        }.also {
            setInputEyeBehavior(it)
        }.also {
            setLatticeNestLayout(
                it.findViewById(R.id.title),
                it.findViewById(R.id.latticenest_id_description),
                it.findViewById(R.id.cloud_account),
                it.findViewById(R.id.cloud_account_password),
                it.findViewById(R.id.cloud_account_password_tips),
                it.findViewById(R.id.next))
        }.also {
            setNextButtonBehavior(it.findViewById(R.id.next))
        }
    }

    private fun setTitleBar(rootView: View) {
        val initTitleStep = rootView.findViewById<View>(R.id.layout_cloud_association_title_step)
        val initTitlePadding = rootView.findViewById<View>(R.id.space_cloud_association_title_padding)
        val textCancel = rootView.findViewById<View>(R.id.text_cloud_association_cancel)
        // In setup mode the step indicator and its padding appear and cancel is hidden. Otherwise
        // the reverse applies, and the title gets the margins used when there is no subtitle.
        if (isInitSetup) {
            initTitleStep.visibility = View.VISIBLE
            initTitlePadding.visibility = View.VISIBLE
            textCancel.visibility = View.GONE
            setTitleMargin(
                rootView,
                resources.getDimensionPixelOffset(R.dimen.margin_top_all_title),
                resources.getDimensionPixelOffset(R.dimen.margin_top_all_title_step))
        } else {
            initTitleStep.visibility = View.GONE
            initTitlePadding.visibility = View.GONE
            textCancel.visibility = View.VISIBLE
            // Keeps the back arrow as wide as the cancel text. The listener is added only in this
            // branch, which is why onDestroyView removes it only when not in initial setup.
            textCancel.addOnLayoutChangeListener(backIconResizer)
            // The cancel button finishes the activity.
            textCancel.setOnClickListener { activity?.finish() }
            setTitleMargin(
                rootView,
                resources.getDimensionPixelOffset(R.dimen.margin_top_all_title_if_no_subtitle),
                resources.getDimensionPixelOffset(R.dimen.margin_bottom_all_title_if_no_subtitle))
        }
    }

    /**
     * Margins are applied only if the title's layout params support them; any other params type is
     * left unchanged without notice.
     */
    private fun setTitleMargin(rootView: View, topMargin: Int, bottomMargin: Int) {
        val textViewTitleLayoutParams = rootView.findViewById<View>(R.id.title).layoutParams
        if (textViewTitleLayoutParams is ViewGroup.MarginLayoutParams) {
            textViewTitleLayoutParams.topMargin = topMargin
            textViewTitleLayoutParams.bottomMargin = bottomMargin
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs each time the activity is created, so a recreated fragment fetches the host again.
        // Each call builds a new cached thread pool for the task.
        CloudRelateFunctionsAndVariables
            .GetCloudUrlAsyncTask(WeakReference(requireContext()), GetCloudUrlCallback(WeakReference(requireContext())))
            .executeOnExecutor(Executors.newCachedThreadPool())
    }

    override fun onDestroyView() {
        // Mirrors setTitleBar: the listener exists only outside initial setup, so removal is
        // attempted only then.
        if (!isInitSetup) {
            view?.findViewById<TextView>(R.id.text_cloud_association_cancel)?.also {
                it.removeOnLayoutChangeListener(backIconResizer)
            }
        }
        super.onDestroyView()
    }

    /**
     * Control native arrow back behavior
     */
    private fun setNativeArrowBackBehavior(nativeArrowBack: ImageView) {
        nativeArrowBack.setOnClickListener {

            // Returns to the previous fragment on the back stack; if the fragment is detached and
            // fragmentManager is null, the click does nothing.
            fragmentManager?.popBackStack()
        }
    }

    /**
     * Control input eye behavior
     */
    private fun setInputEyeBehavior(view: View) {
        // Both password fields get their transformation set through the shared helper. The eye
        // block's listener receives the same two fields, so one toggle affects the password and
        // its confirmation together.
        GeneralFunctionsVariables.setTransformationMethod(
            false, cloudAccountPasswordEditText, cloudAccountConfirmPasswordEditext)
        view.findViewById<RelativeLayout>(R.id.cloud_account_password_input_eye_block).setOnClickListener(
            GeneralFunctionsVariables.Companion.InputEyeClickListener(
                view.findViewById(R.id.cloud_account_password_input_eye),
                cloudAccountPasswordEditText, cloudAccountConfirmPasswordEditext))
    }

    private fun setLatticeNestLayout(
        textViewTitle: TextView,
        textViewMainDescriptionView: TextView,
        textViewCloudAccount: TextView,
        textViewCloudAccountPassword: TextView,
        textViewCloudAccountPasswordTips: TextView,
        buttonNext: Button
    ) {
        // Each label below picks its login or registration string from isLogin, so the same layout
        // serves both flows.
        textViewTitle.text = requireContext().getString(
            if (isLogin) R.string.ambermanager_all_exist_id else R.string.ambermanager_all_new_registration)
        textViewMainDescriptionView.text = requireContext().getString(
            if (isLogin) R.string.ambermanager_login_existing_account_explanation
            else R.string.ambermanager_new_registration_explanation)
        textViewCloudAccount.text = requireContext().getString(
            if (isLogin) R.string.ambermanager_login_existing_account_enter_id
            else R.string.ambermanager_new_registration_enter_email)
        textViewCloudAccountPassword.text = requireContext().getString(
            if (isLogin) R.string.ambermanager_login_existing_account_enter_password
            else R.string.ambermanager_new_registration_set_id)
        // Registration needs a confirmation field and password rules; login instead offers
        // forgot-password.
        cloudAccountConfirmPasswordBlock.visibility = if (isLogin) View.GONE else View.VISIBLE
        forgetPasswordTextView.visibility = if (isLogin) View.VISIBLE else View.GONE
        textViewCloudAccountPasswordTips.visibility = if (isLogin) View.GONE else View.VISIBLE
        buttonNext.text = requireContext().getString(
            if (isLogin) R.string.ambermanager_all_login else R.string.ambermanager_all_next)
    }

    private fun clearTryAgainVisibility() {
        // Resets every field to its normal background and hides every try-again label first.
        // Without this, error marks from an earlier press would remain on fields that are now
        // valid.
        cloudAccountEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        cloudAccountTryAgainTextView.visibility = View.GONE
        cloudAccountPasswordEditText.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        cloudAccountPasswordTryAgainTextView.visibility = View.GONE
        cloudAccountConfirmPasswordEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        cloudAccountConfirmPasswordTryAgainTextView.visibility = View.GONE
    }

    private fun setNextButtonBehavior(nextButton: Button) {
        nextButton.setOnClickListener {
            clearTryAgainVisibility()

            // Both results are stored before they are tested, so both validators always run. A
            // single press can therefore mark the account and the password at once, whereas a
            // direct && would skip the password check.
            val isCloudAccountValid = GeneralFunctionsVariables.isCloudAccountValid(
                cloudAccountEditext, cloudAccountTryAgainTextView, requireContext())
            val isCloudAccountPasswordValid = GeneralFunctionsVariables.isCloudAccountPasswordValid(
                cloudAccountPasswordEditText, cloudAccountPasswordTryAgainTextView, requireContext())

            // If either check fails, no request is sent; the validators have already shown their
            // try-again views.
            if (isCloudAccountValid && isCloudAccountPasswordValid) {
                // The confirmation is only checked on registration, once account and password are valid.
                if (!isLogin && !GeneralFunctionsVariables.isConfirmPasswordValid(cloudAccountPasswordEditText,
                        cloudAccountConfirmPasswordEditext, cloudAccountConfirmPasswordTryAgainTextView, requireContext())
                ) return@setOnClickListener
                // Sends the raw field texts; the account is already lowercase because of the input
                // filter added in onCreateView. The outcome arrives through GetStatusClass.
                CloudRelateFunctionsAndVariables.GetAccountStatusAsyncTask(
                    WeakReference(requireContext()),
                    cloudAccountEditext.text.toString(), cloudAccountPasswordEditText.text.toString(),
                    GetStatusClass()
                ).executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    /**
     * Finishing the host activity right after starting the completion activity means Back cannot
     * return to this screen. showPairingFailure is true only on the second association failure
     * during setup.
     */
    private fun goInitializationFinishPage(showPairingFailure: Boolean = false) {
        val intent = Intent()
        intent.setClass(requireActivity(), InitializationCompleteActivity::class.java)
        intent.putExtra("com.rallatec.lnmanager.ShowPairingFailure", showPairingFailure)
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Interface to get the status of the Cloud/LatticeNest account and user input.
     */
    private inner class GetStatusClass : GetStatusInterface {
        /**
         * Status lookup errors are shown in a generic error dialog and leave the form as it is, so
         * the user can press Next again.
         */
        override fun onGetError(errorDescription: String) {
            showAlertDialog(requireContext().getString(R.string.ambermanager_all_error_title), errorDescription)
        }

        /**
         * Forwards the status and credentials to login or register inspection; the login call
         * passes null for its two extra parameters. Each call gets a new AfterClass that holds the
         * credentials in case a retry is needed.
         */
        override fun getCloudAccountStatus(accountStatus: String, account: String, password: String) {
            if (isLogin) {
                CloudRelateFunctionsAndVariables.CloudAddress.runLoginInspect(
                    WeakReference(this@SetCloudAssociationFragment),
                    null, null, account, password,
                    accountStatus, AfterClass(account, password))
            } else {
                CloudRelateFunctionsAndVariables.CloudAddress.runRegisterInspect(
                    WeakReference(this@SetCloudAssociationFragment),
                    account, password,
                    accountStatus, AfterClass(account, password))
            }

        }

        override fun unbindCloudAdminSuccess() {}

        override fun backToSystemTab() {}
    }

    /**
     * Retry reruns SetCloudAssociationAsyncTask with the same credentials and the same AfterClass.
     * A further failure therefore returns to onGetError and advances the same pairingFailCount.
     */
    private fun showAssociationRetryDialog(
        cloudAccount: String, cloudAccountPassword: String, afterClass: AfterInterface
    ) {
        showAlertDialog(
            getString(R.string.ambermanager_local_user_pairing_error),
            getString(R.string.ambermanager_association_pairing_fail),
            {
                CloudRelateFunctionsAndVariables.SetCloudAssociationAsyncTask(
                    WeakReference(this@SetCloudAssociationFragment),
                    cloudAccount,
                    cloudAccountPassword,
                    afterClass
                ).executeOnExecutor(Executors.newCachedThreadPool())
            },
            getString(R.string.ambermanager_all_retry))
    }

    /**
     * This dialog offers no action, so the user stays on the form.
     */
    private fun showAssociationErrorDialog() {
        showAlertDialog(
            getString(R.string.ambermanager_use_exist_account_pairing_fail),
            getString(R.string.ambermanager_all_try_again))
    }

    /**
     * Confirming leaves for the completion page during setup, otherwise it finishes the activity
     * without setting a result.
     */
    private fun showCloudAdminExistDialog() {
        showAlertDialog(
            getString(R.string.ambermanager_use_exist_account_pairing_fail),
            getString(R.string.ambermanager_get_cloud_admin_exist),
            {
                if (isInitSetup) goInitializationFinishPage() else activity?.finish()
            })
    }

    /**
     * Interface to execute the next behavior after check the status and behavior of the Cloud/LatticeNest account
     * and finished the behavior binding/unbind the device from/to the Cloud/LatticeNest account.
     */
    private inner class AfterClass(val account: String, val password: String) : AfterInterface {
        override fun onGetError(errorDescription: String, errorCode: AfterInterface.ErrorCode) {
            // Returns early if the fragment is detached, because requireContext and the dialogs
            // below need an attached fragment.
            if (context == null) return
            if (errorCode == AfterInterface.ErrorCode.ASSOCIATION) {
                if (isInitSetup) {
                    debugMsg(Log.WARN, "Cloud association failed")
                    // The post-increment compares the old value. Count 0: 0<1, the retry dialog is
                    // shown, and the count becomes 1. On the next failure, 1<1 is false, so the
                    // completion page opens with the pairing failure flag. Outside setup there is
                    // no retry, only the error dialog.
                    if (pairingFailCount++ < 1) showAssociationRetryDialog(account, password, this)
                    else goInitializationFinishPage(true)
                } else {
                    debugMsg(Log.ERROR, "Cloud association failed")
                    showAssociationErrorDialog()
                }
            } else if (errorCode == AfterInterface.ErrorCode.CLOUD_ADMIN_EXIST) {
                debugMsg(Log.WARN, "Cloud admin has already been existed")
                showCloudAdminExistDialog()
            } else {
                // Any other error code just shows the description it came with.
                showAlertDialog(requireContext().getString(R.string.ambermanager_all_error_title), errorDescription)
            }
        }

        /**
         * The account and password parameters shadow AfterClass's own properties, so the values
         * passed in are the ones used below.
         */
        override fun onFinishCloudBehavior(
            account: String, password: String,
            type: CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus
        ) {
            // Same guard as in onGetError: a callback that arrives after detachment is ignored.
            if (context == null) return
            // After a successful login, setup mode moves on to the completion page. Otherwise the
            // activity returns RESULT_OK to its caller and closes.
            if (type == CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus.LOGIN) {
                if (isInitSetup) {
                    goInitializationFinishPage()
                } else {
                    activity?.run {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            } else {
                // Registration continues with email verification. It passes no old account, the
                // wanted credentials, INIT_CLOUD_CONNECTION as the behavior, and the setup flag,
                // so the next fragment keeps the same mode.
                val nextFragment = EmailVerificationFragment()
                val bundle = Bundle().apply {
                    putString("Old Cloud Account", null)
                    putString("Old Cloud Account Password", null)
                    putString("Wanted Register Cloud Account", account)
                    putString("Wanted Register Cloud Account Password", password)
                    putSerializable(
                        "Wanted Cloud Behavior",
                        CloudRelateFunctionsAndVariables.EnumCloudBehavior.INIT_CLOUD_CONNECTION)
                    putBoolean("is_init_setup", isInitSetup)
                }
                nextFragment.arguments = bundle

                GeneralFunctionsVariables.goNextFragment(nextFragment, requireFragmentManager(), true)
            }
        }
    }

    /**
     * Interface to set the url to the textView what after get the Cloud host url.
     */
    private inner class GetCloudUrlCallback(private val weakContext: WeakReference<Context>) : GetCloudUrlInterface {
        override fun onGetUrl(cloudUrl: String) {
            // Builds the link from the fetched host with a fixed scheme and path. It writes to
            // forgetPasswordTextView, which assumes onCreateView has already assigned that field.
            CloudRelateFunctionsAndVariables.CloudAddress.setTextLinkToUrl(
                forgetPasswordTextView,
                "https://" + cloudUrl + "/#ln/rpw",
                weakContext
            )
        }
    }
}
