/*
 * Runs a page that links a local user account to an account named by an email address, in one of
 * two modes chosen by the arguments read in onCreate. In full mode the finish button first creates
 * the local user with AddUserAsyncTask, and that task's callback then starts
 * PreAssociationAsyncTask. The skip button creates the user and closes the activity. In
 * invite-only mode the finish button sends only the pre-association request, and the skip button
 * is hidden. Both tasks hold the fragment through a WeakReference, show a loading dialog around
 * their request, and report failures through the fragment cast to DialogOwner.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Activity
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.initialUtilities.CloudErrorHandler
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class LatticenestBindingFragment : CustomFragment() {
    /**
     * Filled from the arguments in onCreate and stays empty when there are none. It is shown in
     * the label, the hint and the information dialog, and it is sent as the user name.
     */
    private var localName = ""
    /**
     * Read from the arguments only outside invite-only mode, so it stays empty there. It is sent
     * as the password of the user that AddUserAsyncTask creates.
     */
    private var localPassword = ""
    /**
     * True when the argument key is present at all, whatever its value. The finish text, the title
     * bar, the skip button and which task the finish click starts all depend on it.
     */
    private var isInviteUserOnly = false
    // Resizes the title padding space to match the cancel button whenever its size changes
    private val titleStartPaddingInflater = View.OnLayoutChangeListener { layoutView: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int ->
        val view = view
        // A layout pass can arrive when the fragment has no view, so each lookup on the way to the
        // padding space is null-checked.
        if (view != null) {
            val titleStartPadding = view.findViewById<Space>(R.id.space_pair_user_title_padding)
            if (titleStartPadding != null) {
                val params = titleStartPadding.layoutParams
                if (params != null) {
                    // Resizes only when the cancel view's width or height changed. For example,
                    // bounds going from 0..80 to 0..96 give 80 != 96, so the space takes the
                    // cancel view's size. Passes where nothing changed request no layout.
                    if (r - l != or - ol || b - t != ob - ot) {
                        params.width = layoutView.width
                        params.height = layoutView.height
                        titleStartPadding.requestLayout()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            localName = arguments.getString("Add User Local Account Name", "")
            // The presence of this key, not the value stored under it, selects the invite-only
            // flow.
            isInviteUserOnly = arguments.containsKey("Invite User Doing Pre-association Only")
            if (!isInviteUserOnly) {
                localPassword = arguments.getString("Add User Local Account Password", "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every control is wired here, and isInviteUserOnly must already be set by onCreate,
        // because the finish text, the title bar and the skip button depend on it.
        val v = inflater.inflate(R.layout.latticenest_binding_page, container, false)
        //interact with user
        val finish = v.findViewById<Button>(R.id.finish)
        setFinishBehavior(finish)
        val inviteExplain = v.findViewById<TextView>(R.id.invite_explanation)
        setExplanationTextView(inviteExplain)
        val pairWithUser = v.findViewById<TextView>(R.id.pair_with_user)
        val pairWithUserEditText = v.findViewById<EditText>(R.id.pair_with_user_editext)
        setPairWithUserTextView(pairWithUser, pairWithUserEditText)
        val cancel = v.findViewById<TextView>(R.id.cancel)
        setCancelBehavior(cancel)
        if (isInviteUserOnly) {
            val titleBar = v.findViewById<RelativeLayout>(R.id.title_bar)
            setInviteUserOnlyTitleBar(titleBar)
            val skipBind = v.findViewById<Button>(R.id.skip_binding)
            // Invite-only mode creates no local user, so the path that only creates one is hidden.
            skipBind.visibility = View.GONE
        } else {
            val skipBind = v.findViewById<Button>(R.id.skip_binding)
            setSkipBindingBehavior(skipBind)
        }
        //ui style
        val rightCancel = v.findViewById<TextView>(R.id.cancel)
        // Keeps the title's leading space the same size as the cancel view on the other side. The
        // listener is removed again in onDestroyView.
        rightCancel.addOnLayoutChangeListener(titleStartPaddingInflater)
        return v
    }

    override fun onDestroyView() {
        val v = view
        if (v != null) {
            val right = v.findViewById<TextView>(R.id.cancel)
            // The same listener instance added in onCreateView must be passed, or the removal
            // matches nothing.
            right?.removeOnLayoutChangeListener(titleStartPaddingInflater)
        }
        super.onDestroyView()
    }

    /**
     * Hides the step indicator and replaces the title bar padding with the layout's start and end
     * margin and the top and bottom margins used for titles without a subtitle.
     */
    private fun setInviteUserOnlyTitleBar(titleBar: RelativeLayout) {
        val stepIcon = titleBar.findViewById<LinearLayout>(R.id.steps_icon_block)
        stepIcon.visibility = View.GONE
        val horizontalPadding = resources.getDimensionPixelOffset(R.dimen.margin_padding_start_end_all_layout)
        val marginTop = resources.getDimensionPixelOffset(R.dimen.margin_top_all_title_if_no_subtitle)
        val marginBottom = resources.getDimensionPixelOffset(R.dimen.margin_bottom_all_title_if_no_subtitle)
        titleBar.setPaddingRelative(horizontalPadding, marginTop, horizontalPadding, marginBottom)
    }

    private fun setFinishBehavior(finish: Button) {
        val finishText = requireContext().getString(
            if (isInviteUserOnly) R.string.ambermanager_all_send_invitation
            else R.string.ambermanager_pairing_finish
        )
        finish.text = finishText
        // The error look is reset first, then the field is validated. On invalid input,
        // isIdOrEmailValid shows the error and no request is sent.
        finish.setOnClickListener {
            clearEditTextStatus()
            if (isIdOrEmailValid()) {
                if (isInviteUserOnly) {
                    // The email field is read at click time; invite-only mode sends the
                    // pre-association request for the existing local name directly.
                    val wantAssociateAccount = view!!.findViewById<EditText>(R.id.pair_with_user_editext).text.toString()
                    PreAssociationAsyncTask(WeakReference<CustomFragment>(this), localName, wantAssociateAccount)
                        .executeOnExecutor(Executors.newCachedThreadPool())
                } else {
                    // In full mode the pairing is not sent here; AfterAddingUserClass starts it
                    // only after the user is created. Each click starts its task on a new cached
                    // thread pool.
                    AddUserAsyncTask(WeakReference<CustomFragment>(this), localName, localPassword, AfterAddingUserClass())
                        .executeOnExecutor(Executors.newCachedThreadPool())
                }
            }
        }
    }

    private fun setExplanationTextView(explanationTextView: TextView) {
        val firstSegment = requireContext().getString(R.string.ambermanager_pairing_explanation)
        val secondSegment = requireContext().getString(R.string.ambermanager_all_learn_more)
        val spSecondSegment = SpannableString(secondSegment)
        spSecondSegment.setSpan(UnderlineSpan(), 0, secondSegment.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Tapping the learn-more text builds the information text and opens it in a dialog through
        // showInformationDialogWithSpannableSentence.
        spSecondSegment.setSpan(object : ClickableSpan() {
            override fun onClick(clickedView: View) {
                val doc = getString(R.string.ambermanager_pairing_more_information_content)
                val spDoc = SpannableStringBuilder(doc)
                val accountReplacement = "%user_account"
                // Puts the local name in place of the placeholder in the builder. The returned
                // range is then passed to setTextColor so only the name is coloured.
                val userAccountRange = GeneralFunctionsVariables.replaceText(spDoc, accountReplacement, localName)
                val accountColor = ContextCompat.getColor(requireContext(), R.color.latticenest_binding_local_account)
                GeneralFunctionsVariables.setTextColor(spDoc, userAccountRange, accountColor)
                val faqReplacement = "%faq"
                val faqWord = getString(R.string.ambermanager_pairing_faq)
                val faqRange = GeneralFunctionsVariables.replaceText(spDoc, faqReplacement, faqWord)
                val clickableGreen = ContextCompat.getColor(requireContext(), R.color.all_green_text_normal)
                // Makes the substituted FAQ word clickable and green; a tap opens the help article
                // through openLink.
                GeneralFunctionsVariables.setTextClickable(spDoc, faqRange, clickableGreen, clickableGreen) {
                    GeneralFunctionsVariables.openLink(requireContext(),
                        "https://support.example/hc/en-us/articles/360022024591-How-do-I-create-a-new-user",
                        null, null)
                }
                showInformationDialogWithSpannableSentence(Dialog(requireContext()),
                    requireContext().getString(R.string.ambermanager_pairing_more_information_title), spDoc)
            }
        }, 0, secondSegment.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spSecondSegment.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.all_green_text_normal)),
            0, secondSegment.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The added space separates the plain sentence from the link text. concat keeps the spans
        // set on the second part.
        val textForDisplay = TextUtils.concat("$firstSegment ", spSecondSegment)
        with(explanationTextView) {
            setText(textForDisplay, TextView.BufferType.SPANNABLE)
            // Without LinkMovementMethod the ClickableSpan would receive no taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun setPairWithUserTextView(pairWithUser: TextView, pairWithUserEditText: EditText) {
        val accountReplacement = "%local_account"
        val firstSegment = requireContext().getString(R.string.ambermanager_pairing_local_user)
        // Finds where the placeholder starts as the first '%' in the unreplaced string. Text
        // before it is unchanged by the replacement, so the name starts at the same index.
        // Example: "Pair %local_account" with localName "bob" gives start 5 and end 8, and "Pair
        // bob" has bob at 5..8. This holds only while no other '%' comes before the placeholder.
        val toReplaceStart = firstSegment.indexOf(accountReplacement[0])
        val toReplaceEnd = toReplaceStart + localName.length
        //pair with user edit text
        val secondSegmentHint = requireContext().getString(R.string.ambermanager_pairing_local_user).replace(accountReplacement, localName)
        // The same replaced sentence is used as the edit text hint and, with the name coloured, as
        // the label above the field.
        pairWithUserEditText.hint = secondSegmentHint
        val spSegmentHint = SpannableString(secondSegmentHint)
        val accountUserColor = ContextCompat.getColor(requireContext(), R.color.latticenest_binding_local_account)
        spSegmentHint.setSpan(ForegroundColorSpan(accountUserColor), toReplaceStart, toReplaceEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        pairWithUser.setText(spSegmentHint, TextView.BufferType.SPANNABLE)
    }

    private fun setSkipBindingBehavior(skipBinding: Button) {
        // Creates the local user without any pairing. The anonymous callback ends the activity
        // with RESULT_OK once creation succeeds.
        skipBinding.setOnClickListener {
            clearEditTextStatus()
            AddUserAsyncTask(WeakReference<CustomFragment>(this), localName, localPassword,
                object : AfterAddingUserInterface {
                    override fun afterAddUser(localUserName: String, localUserPassword: String) {
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    }})
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    /**
     * Restores the normal field background and hides the retry message, so the look of an earlier
     * failed attempt does not carry into a new one.
     */
    private fun clearEditTextStatus() {
        view!!.findViewById<EditText>(R.id.pair_with_user_editext).background =
            ContextCompat.getDrawable(requireContext(), R.drawable.editext_selector)
        view!!.findViewById<TextView>(R.id.pair_with_user_check_rule_try_again).visibility = View.GONE
    }

    /**
     * The field goes through trimWhitespace before the email check. On failure the field gets the
     * error background, the retry message is shown and false is returned.
     */
    private fun isIdOrEmailValid(): Boolean {
        val editTexts = arrayOf(view!!.findViewById<EditText>(R.id.pair_with_user_editext))
        GeneralFunctionsVariables.trimWhitespace(*editTexts)
        if (!GeneralFunctionsVariables.isEmailFormat(view!!.findViewById<EditText>(R.id.pair_with_user_editext))) {
            view!!.findViewById<EditText>(R.id.pair_with_user_editext).background =
                ContextCompat.getDrawable(requireContext(), R.drawable.editext_error)
            view!!.findViewById<TextView>(R.id.pair_with_user_check_rule_try_again).visibility = View.VISIBLE
            return false
        }
        return true
    }

    /**
     * Callback for full mode. It reads the email field when creation succeeds and starts the
     * pre-association for the created user name. It dereferences the view with !!, so the
     * fragment's view must still exist when the task finishes.
     */
    private inner class AfterAddingUserClass : AfterAddingUserInterface {
        override fun afterAddUser(localUserName: String, localUserPassword: String) {
            val wantAssociateAccount = view!!.findViewById<EditText>(R.id.pair_with_user_editext).text.toString()
            PreAssociationAsyncTask(WeakReference<CustomFragment>(this@LatticenestBindingFragment), localUserName, wantAssociateAccount)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    private fun setCancelBehavior(cancel: TextView) {
        cancel.setOnClickListener { requireActivity().finish() }
    }

    /**
     * AddUserAsyncTask calls this from onPostExecute, on the main thread, after a successful
     * create-user request, passing the name and password that were sent.
     */
    interface AfterAddingUserInterface {
        fun afterAddUser(localUserName: String, localUserPassword: String)
    }

    /**
     * Posts the name and password to the create-user endpoint of the connected device on port 80,
     * with an authorization object. On success it hands over to the callback; on failure it shows
     * an add-user error.
     */
    private class AddUserAsyncTask(private val weakFragment: WeakReference<CustomFragment>,
                                   private val userName: String,
                                   private val password: String,
                                   private val afterAddingUserCallback: AfterAddingUserInterface) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Assigned in onPreExecute only when the fragment still has a context. onPostExecute
         * dismisses it.
         */
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            // The weak reference lets the fragment be collected while the request runs, so it may
            // already be gone here.
            weakFragment.get()?.context?.let {
                dialog = Dialog(it)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, it.getString(R.string.ambermanager_loading_please_wait))
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean? {
            val jsonObject = JSONObject()
            jsonObject.put("username", userName)
            jsonObject.put("password", password)
            val url = NetworkRequestFunctions.buildRequestUrl("http://",
                GeneralFunctionsVariables.connectedAmberIp,
                "80", "/api/user/create_user")
            val response = NetworkRequestFunctions.sendRequest(url, jsonObject, "POST",
                NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                NetworkRequestFunctions.DEFAULT_TIMEOUT)
            // Runs on a background thread; this Boolean is the value onPostExecute receives.
            return NetworkRequestFunctions.isResponseValid(response)
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            if (result) {
                // On success the callback is called without looking at the weak reference; only
                // the failure branch checks whether the fragment is still there.
                afterAddingUserCallback.afterAddUser(userName, password)
            } else {
                weakFragment.get()?.context?.let {
                    (weakFragment.get() as DialogOwner).showAlertDialog(
                        it.getString(R.string.ambermanager_dialogt_adduser),
                        it.getString(R.string.ambermanager_dialogc_adduser_err)
                    )
                }
            }
        }
    }

    /**
     * Checks the local user list for the email, then posts the local and cloud account pair to the
     * invite-login endpoint. It finishes the activity on success or shows an error that tells a
     * duplicate apart from a failed request.
     */
    private class PreAssociationAsyncTask(private val weakFragment: WeakReference<CustomFragment>,
                                          private val localUserName: String,
                                          private val wantAssociateAccount: String) : AsyncTask<Void, Void, Boolean>() {
        private lateinit var dialog: Dialog
        /**
         * Set only by isCloudAccountBound. It tells onPostExecute whether a false result came from
         * the local duplicate check rather than from the request.
         */
        private var cloudAccountAlreadyBound = false
        /**
         * Assigned only when the request is sent. onPostExecute reads it only when
         * cloudAccountAlreadyBound is false, which is exactly the case where it was assigned.
         */
        private lateinit var inviteLoginResult: String

        override fun onPreExecute() {
            super.onPreExecute()
            weakFragment.get()?.context?.let {
                dialog = Dialog(it)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, it.getString(R.string.ambermanager_loading_please_wait))
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean? {
            // Returns before any network call when a listed user already has this account, so a
            // duplicate sends no request.
            if (isCloudAccountBound())
                return false
            val jsonObject = JSONObject()
            jsonObject.run {
                put("local_account", localUserName)
                put("cloud_account", wantAssociateAccount)
            }
            val url = NetworkRequestFunctions.buildRequestUrl("http://",
                GeneralFunctionsVariables.connectedAmberIp,
                "80", "/api/nasfs/invite_login")
            inviteLoginResult = NetworkRequestFunctions.sendRequest(url, jsonObject, "POST",
                NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                NetworkRequestFunctions.DEFAULT_TIMEOUT)
            return NetworkRequestFunctions.isResponseValid(inviteLoginResult)
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            // When the fragment or its activity is gone, nothing is shown and nothing is finished.
            weakFragment.get()?.activity?.also { activity ->
                if (!result) {
                    if (!cloudAccountAlreadyBound) {
                        // Takes the err element from the response and reads its id.
                        // CloudErrorHandler turns that id into the message shown to the user.
                        val errorData = NetworkRequestFunctions.getDesiredElementInResponseData(inviteLoginResult, "err")
                        // A request that got no answer has no error object, which gives the general error.
                        val errorNumber = try { JSONObject(errorData).getString("id") } catch (e: JSONException) { "" }
                        val msgToUser = CloudErrorHandler.handleInviteLogin(WeakReference(activity), errorNumber)
                        (weakFragment.get() as DialogOwner).showAlertDialog(activity.getString(R.string.ambermanager_all_error_title), msgToUser)
                    } else {
                        (weakFragment.get() as DialogOwner).showAlertDialog(
                            activity.getString(R.string.ambermanager_all_error_title),
                            activity.getString(R.string.ambermanager_dialogc_ca_rebind_msg)
                        )
                    }
                } else {
                    // Success ends the page with RESULT_OK for whoever started the activity.
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }
        }

        /**
         * Compares the email with each entry's cloudAccount in UserActivity.userDataList using
         * exact, case-sensitive equality. The first match sets the flag and stops the search.
         */
        private fun isCloudAccountBound(): Boolean {
            UserActivity.userDataList.forEach { data ->
                if (data.cloudAccount == wantAssociateAccount) {
                    cloudAccountAlreadyBound = true
                    return true
                }
            }
            return false
        }
    }

    /**
     * Fills the given dialog with the information layout, sets the title and the spanned sentence,
     * enables taps on its links and shows it. The close button dismisses it.
     */
    fun showInformationDialogWithSpannableSentence(dialog: Dialog, titleText: String, spannableText: Spannable) {
        with(dialog) {
            setContentView(R.layout.information_dialog)
            findViewById<TextView>(R.id.title_text).text = titleText
            findViewById<TextView>(R.id.sentence).run {
                setText(spannableText, TextView.BufferType.SPANNABLE)
                movementMethod = LinkMovementMethod.getInstance()
            }
            findViewById<TextView>(R.id.close).setOnClickListener { dismiss() }
            show()
        }
    }
}
