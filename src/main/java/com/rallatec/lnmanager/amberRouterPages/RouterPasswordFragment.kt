/*
 * Lets the user change the router's password through a form with old, new and confirm fields.
 * onCreate fetches the router before onCreateView builds the form. onCreateView binds the views,
 * wires the show-password toggles and attaches one shared text watcher that enables Apply only
 * while all three fields hold text. Apply validates the new and confirm fields, then calls
 * Router.setPassword. Its callback shows a loading dialog, finishes the activity on success, and
 * on failure maps the response's result code to a login redirect or an alert.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.InputEyeClickListener
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.isConfirmPasswordValid
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.isLocalPasswordValid
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.setTransformationMethod
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager
import com.rallatec.lnmanager.debugMsg

import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment to change the router password.
 */
class RouterPasswordFragment : CustomFragment() {

    /**
     * Set in onCreate, which runs before onCreateView, so setPassword and the strCommonResult
     * lookup never meet an uninitialized router.
     */
    private lateinit var router: Router

    private lateinit var cancelButton: TextView
    private lateinit var oldPasswordField: EditText
    private lateinit var oldPasswordEyeTouch: View
    private lateinit var oldPasswordEyeImage: ImageView
    private lateinit var newPasswordField: EditText
    private lateinit var newPasswordEyeTouch: View
    private lateinit var newPasswordEyeImage: ImageView
    private lateinit var newPasswordPrompt: TextView
    private lateinit var confirmPasswordField: EditText
    private lateinit var confirmPasswordPrompt: TextView
    private lateinit var applyButton: Button

    /**
     * A single instance watches all three fields, and any edit rechecks every field, not just the
     * one that changed.
     */
    private lateinit var fieldChangeListener: FieldChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = RouterManager.getRouter()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val currentView = inflater.inflate(
            R.layout.fragment_router_password, container, false)

        cancelButton = currentView.findViewById(R.id.text_router_password_cancel)

        oldPasswordField = currentView.findViewById(R.id.edit_router_password_old)
        oldPasswordEyeTouch = currentView.findViewById(R.id.frame_router_password_eye_old)
        oldPasswordEyeImage = currentView.findViewById(R.id.image_router_password_eye_old)

        newPasswordField = currentView.findViewById(R.id.edit_router_password_new)
        newPasswordEyeTouch = currentView.findViewById(R.id.frame_router_password_eye_new)
        newPasswordEyeImage = currentView.findViewById(R.id.image_router_password_eye_new)
        newPasswordPrompt = currentView.findViewById(R.id.text_router_password_prompt_new)

        confirmPasswordField = currentView.findViewById(R.id.edit_router_password_confirm)
        confirmPasswordPrompt = currentView.findViewById(R.id.text_router_password_prompt_confirm)

        applyButton = currentView.findViewById(R.id.button_router_password_apply)

        fieldChangeListener = FieldChangeListener(
            applyButton, oldPasswordField, newPasswordField, confirmPasswordField)

        // This listener is removed in onDestroyView because it reads the fragment's view with !!,
        // which would throw once that view is gone.
        cancelButton.addOnLayoutChangeListener(titleStartPaddingListener)

        setCancelBehavior(cancelButton)

        setTransformationMethod(false, oldPasswordField)
        oldPasswordEyeTouch.setOnClickListener(
            InputEyeClickListener(oldPasswordEyeImage, oldPasswordField, null))

        // The new-password eye is handed the confirm field as a second target, while the
        // old-password eye passes null there.
        setTransformationMethod(false, newPasswordField, confirmPasswordField)
        newPasswordEyeTouch.setOnClickListener(
            InputEyeClickListener(newPasswordEyeImage, newPasswordField, confirmPasswordField))

        oldPasswordField.addTextChangedListener(fieldChangeListener)
        newPasswordField.addTextChangedListener(fieldChangeListener)
        confirmPasswordField.addTextChangedListener(fieldChangeListener)

        setApplyBehavior(applyButton)

        return currentView
    }

    override fun onDestroyView() {
        cancelButton.removeOnLayoutChangeListener(titleStartPaddingListener)
        super.onDestroyView()
    }

    private fun setCancelBehavior(cancelButton: View) {
        cancelButton.setOnClickListener {
            activity?.finish()
        }
    }

    private fun setApplyBehavior(applyButton: Button) {
        applyButton.setOnClickListener {
            // Restores the normal backgrounds and hides both prompts first, so no prompt from an
            // earlier attempt stays visible after this check.
            resetPasswordField()
            // Nothing is sent if the fragment has no activity or either check fails. &&
            // short-circuits, so the confirm check runs only after the new password passes. The
            // old password is checked only for being non-empty, through the Apply button's enabled
            // state.
            activity?.takeIf {
                isLocalPasswordValid(newPasswordField, newPasswordPrompt, it) &&
                    isConfirmPasswordValid(newPasswordField, confirmPasswordField,
                        confirmPasswordPrompt, it)
            }?.let {
                val oldPassword = oldPasswordField.text.toString()
                val newPassword = newPasswordField.text.toString()
                setPassword(oldPassword, newPassword)
            }
        }
    }

    private fun resetPasswordField() {
        // Does nothing while the fragment is detached, since a Context is needed to load the
        // drawables.
        activity?.also {
            newPasswordField.background =
                ContextCompat.getDrawable(it, R.drawable.editext_normal)
            newPasswordPrompt.visibility = View.GONE

            confirmPasswordField.background =
                ContextCompat.getDrawable(it, R.drawable.editext_normal)
            confirmPasswordPrompt.visibility = View.GONE
        }
    }

    private fun setPassword(oldPassword: String, newPassword: String) {
        // The callback relies on onStart and onStop to bracket the request, so the loading dialog
        // opened in one is closed in the other.
        router.setPassword(oldPassword, newPassword, object : Router.AsyncCallback {
            override fun onStart() {
                showLoadingDialog()
            }
            override fun onStop() {
                dismissLoadingDialog()
            }
            override fun onSuccess(result: Router.CommandResult) {
                activity?.finish()
            }
            override fun onFailure(result: Router.CommandResult) {
                // A lost network ends silently here, with no dialog shown.
                if (result.errorCode == Router.ERR_NETWORK_LOSS) {
                    return
                }
                // Only a JSONObject body is handled, and any other body type produces no message.
                val responseData = result.httpResponse.body.data
                when (responseData) {
                    is JSONObject -> {
                        try {
                            // Reads an integer under the router's result key: 302 sends the user
                            // to login, and 403 shows a wrong-password alert with an empty
                            // message. Any other code is logged and shown as a generic error. A
                            // missing or non-integer value raises JSONException, which is only
                            // logged.
                            when (responseData.getInt(router.strCommonResult)) {
                                302 -> goToLoginPage()
                                403 -> {
                                    val title = getString(R.string.ambermanager_all_password_wrong)
                                    showAlertDialog(title, "")
                                }
                                else -> {
                                    debugMsg(Log.ERROR, "set router password => $result")
                                    val title = getString(R.string.ambermanager_all_error_title)
                                    val msg = getString(R.string.ambermanager_dialogc_change_pwd_err)
                                    showAlertDialog(title, msg)
                                }
                            }
                        } catch (e: JSONException) {
                            debugMsg(Log.ERROR, "set router password => $result\n$e")
                        }
                    }
                }
            }
        })
    }

    // Sizes the title spacer to match the cancel button whenever the button's size changes.
    private val titleStartPaddingListener = View.OnLayoutChangeListener {
        // The lambda parameters follow left, top, right, bottom order, for the new bounds and then
        // the old ones.
        view, startX, startY, endX, endY, oldStartX, oldStartY, oldEndX, oldEndY ->
        this@RouterPasswordFragment.view!!.findViewById<Space>(R.id.space_router_password_title)?.also {
            // Only a size change triggers a resize, not a move. For example, old bounds 0..80 and
            // new bounds 0..96 give widths of 80 and 96, so the spacer is updated.
            if (endX - startX != oldEndX - oldStartX || endY - startY != oldEndY - oldStartY) {
                // Inside apply, width and height belong to the cancel button, while it is the
                // title Space.
                view.apply {
                    it.layoutParams?.also { layoutParams ->
                        layoutParams.width = width
                        layoutParams.height = height
                        // Changing the layout params alone does not re-measure the spacer, so a
                        // new layout pass is requested.
                        it.requestLayout()
                    }
                }
            }
        }
    }

    /**
     * Returns RESULT_OK with the login-required extra set to true, so the calling activity can
     * read EXTRA_ROUTER_LOGIN_REQUIRED and route to login.
     */
    private fun goToLoginPage() {
        activity?.also {
            val intentResult = Intent().apply {
                putExtra(EXTRA_ROUTER_LOGIN_REQUIRED, true)
            }
            it.setResult(Activity.RESULT_OK, intentResult)
            it.finish()
        }
    }

    /**
     * Enables Apply only when the old, new and confirm fields are all non-empty. For example, "a",
     * "b" and "" leave it disabled. The button's state is set only when a field's text changes.
     */
    class FieldChangeListener(
        private val applyButton: Button,
        private val oldPasswordField: EditText,
        private val newPasswordField: EditText,
        private val confirmPasswordField: EditText) : TextWatcher {

        /**
         * All the work happens here, and the other two TextWatcher hooks are left empty.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val oldFilled = oldPasswordField.text.isNotEmpty()
            val newFilled = newPasswordField.text.isNotEmpty()
            val confirmFilled = confirmPasswordField.text.isNotEmpty()
            applyButton.isEnabled = oldFilled && newFilled && confirmFilled
        }

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    companion object {

        /**
         * Intent extra (boolean) telling the caller that router login is required.
         */
        const val EXTRA_ROUTER_LOGIN_REQUIRED =
            "com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED"
    }
}
