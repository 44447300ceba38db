package com.rallatec.lnmanager.amberRouterPages

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.rallatec.lnmanager.CustomChildFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedPages.RouterGroupFragment
import com.rallatec.lnmanager.advancedPages.RouterTabFragment
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager

import java.net.UnknownHostException

import org.json.JSONException
import org.json.JSONObject

/**
 * Router login page, opened either from the setup wizard or from advanced settings, which decides
 * where a successful login leads.
 */
class LoginRouterFragment : CustomChildFragment() {

    private var insideAdvancedSettings = false // From what fragment this login fragment is called

    private lateinit var router: Router

    private lateinit var loginButton: Button
    private lateinit var passwordField: EditText
    private lateinit var viewPasswordEye: View
    private lateinit var iconPasswordEye: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = RouterManager.getRouter()
        // A missing argument counts as false, so the page behaves as the wizard entry and runs the
        // wizard-mode check.
        insideAdvancedSettings = arguments?.getBoolean("inside_advanced_settings") ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        val viewMain = inflater.inflate(R.layout.login_router_page, container, false)
        loginButton = viewMain.findViewById(R.id.button_router_login)

        passwordField = viewMain.findViewById(R.id.edit_router_login_password)
        // Hide password field
        setTransformationMethod(false, passwordField)

        viewPasswordEye = viewMain.findViewById(R.id.layout_router_login_password_input_eye)
        iconPasswordEye = viewMain.findViewById(R.id.image_router_login_password_input_eye)
        viewPasswordEye.setOnClickListener(InputEyeClickListener(iconPasswordEye, passwordField))

        setLoginButton()

        // If you entered this login page from the wizard.
        if (!insideAdvancedSettings) // Not logged in from advanced settings -> check if wizard mode is on.
            checkWizardMode()

        return viewMain
    }

    /**
     * Logs in with an empty password. The handler gets an empty password, so a failed check shows
     * no login dialog; only a 302 result moves to wizard setup.
     */
    fun checkWizardMode() {
        // Just check if the router is in wizard mode.
        router.login("", "", LoginResponseHandler(""))
    }

    private fun goNextFragment(fragment: Fragment, fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        // Transitions are set before commit so this replace animates with them.
        fragment.enterTransition = Slide(Gravity.END)
        fragment.exitTransition = Slide(Gravity.END)
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    // Used when wizard mode is on.
    // Clears the password and opens the router mode setup.
    private fun runWizardWanSetup() {
        passwordField.text.clear()
        if (insideAdvancedSettings) { // Run from advanced settings.
            val intent = Intent(context, AmberRouterActivity::class.java).apply {
                putExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME",
                        "SetRouterModeFragment") // Fragment to go first.
                putExtra("from_advanced_settings", true)
                putExtra("wizard_mode", true)
            }
            startActivity(intent) // Will open in a new activity.

        } else { // Run from wizard (is already in new activity).
            val fragment = SetRouterModeFragment().apply {
                arguments = Bundle().apply {putBoolean("wizard_mode", true)}
            }
            goNextFragment(fragment, requireFragmentManager())
        }
    }

    private fun setLoginButton() {
        loginButton.setOnClickListener {
            val pswd = passwordField.text.toString()
            // An empty password is never sent from the button. The empty login is kept for the
            // wizard check, whose failures stay silent.
            if (pswd.isNotEmpty()) { // Check that pswd is filled in.
                router.login("", pswd, LoginResponseHandler(pswd))

            } else {
                GeneralFunctionsVariables.showTextWithOkDialog(Dialog(requireContext()),
                        getString(R.string.ambermanager_dialogt_login_fail),
                        getString(R.string.ambermanager_login_existing_account_empty_password))
                passwordField.requestFocus()
            }
        }
    }

    /**
     * Keeps the password the request was sent with, so failure dialogs appear only for attempts
     * the user typed.
     */
    private inner class LoginResponseHandler(val password: String) : Router.AsyncCallback {

        override fun onStart() {
            // The button stays disabled while a request runs, which blocks a second login from
            // repeated taps.
            loginButton.isEnabled = false
            loginButton.text = getString(R.string.ambermanager_loading_please_wait)
        }

        override fun onStop() {
            loginButton.isEnabled = true
            loginButton.text = getString(R.string.ambermanager_all_login)
        }

        override fun onSuccess(result: Router.CommandResult) {
            // Empties the password field.
            passwordField.text.clear()

            // Now it must be checked whether it is running inside
            // advanced settings or in wizard mode.
            if (insideAdvancedSettings) {
                // Must be run within advanced settings
                val parentFragment = parentFragment
                // If the parent is not a RouterGroupFragment, success only clears the field and
                // stays here.
                if (parentFragment is RouterGroupFragment)
                    parentFragment.goNextChildFragment(RouterTabFragment(), true)

            } else { // Else it must be run at the beginning (wizard).
                goNextFragment(SetRouterModeFragment(), requireFragmentManager())
            }
        }

        override fun onFailure(result: Router.CommandResult) {
            // Error code 1 ends handling with no dialog at all.
            if (result.errorCode == Router.ERR_NETWORK_LOSS) return

            // The fragment may be detached when the response arrives, and requireContext() below
            // would then throw.
            if (context == null) return

            // If true an error pop-up will be created if the user has entered the password
            var showErrorDialog = true

            // Error in router communication
            if (result.httpResponse.exception != null) {

                // In this case the router is not found, ie the connection with it has not been established
                if (result.httpResponse.exception is UnknownHostException) {
                    val dialog = Dialog(requireContext())
                    GeneralFunctionsVariables.showTextWithOkDialog(dialog, "",
                            getString(R.string.ambermanager_routerlogin_router_not_found))
                    // The title is hidden after showTextWithOkDialog returns, so the dialog
                    // content must already be set up by that call.
                    dialog.findViewById<TextView>(R.id.title).visibility = View.GONE
                }
                // This implies that the password could not be checked by the router
                // so it cannot be wrong and it is no use to launch the error
                showErrorDialog = false

            } else { // If the communication with the router is successful
                // If the data is not a JSONObject or the key is missing, the exception is
                // swallowed. showErrorDialog then stays true and the generic dialog is used.
                try {
                    // Then check if it is necessary to move to the wizard mode
                    val responseData = result.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                    val commonResult = responseData.getInt(router.strCommonResult)
                    // 302 switches to wizard setup and 403 means a wrong password. Any other value
                    // falls through to the generic dialog.
                    if (commonResult == 302) {
                        runWizardWanSetup()
                        showErrorDialog = false

                    } else if (commonResult == 403) {
                        // The password was entered but is wrong
                        if (password.isNotEmpty())
                            GeneralFunctionsVariables.showTextWithOkDialog(Dialog(requireContext()),
                                    getString(R.string.ambermanager_dialogt_login_fail),
                                    getString(R.string.ambermanager_all_password_wrong))
                        showErrorDialog = false
                    }

                } catch (e: ClassCastException) {// If asked to perform a data cast of incorrect types
                } catch (e: JSONException) {} // If there is an error reading data
            }

            // Reached for failures not handled above, such as unknown result codes or unreadable
            // data.
            if (showErrorDialog && password.isNotEmpty())
                // This pop-up shold only be displayed when you try to log in with a password
                GeneralFunctionsVariables.showTextWithOkDialog(Dialog(requireContext()),
                        getString(R.string.ambermanager_dialogt_login_fail),
                        getString(R.string.ambermanager_all_try_again))
        }
    }

    /**
     * Vararg lets one eye icon toggle several password fields together.
     */
    private inner class InputEyeClickListener(private val inputEyeImageView: ImageView,
                                              private vararg val passwordEditext: EditText
    ): View.OnClickListener {

        /**
         * Starts false to match the hidden state set in onCreateView.
         */
        private var bShowPassword = false

        override fun onClick(view: View?) {
            bShowPassword = !bShowPassword

            inputEyeImageView.setImageResource(if (bShowPassword) {R.drawable.input_eye_off
            } else R.drawable.input_eye_on)

            for (v in passwordEditext) v.typeface = Typeface.DEFAULT
            setTransformationMethod(bShowPassword, *passwordEditext)
        }
    }

    /** Hide or show password field. */
    private fun setTransformationMethod(isShowPassword: Boolean, vararg editext: EditText) {
        for (v in editext) {
            // The selection is saved before the switch and restored after it, so the cursor stays
            // where the user left it.
            val start = v.selectionStart
            val end = v.selectionEnd
            v.transformationMethod =
                    if (isShowPassword) null
                    else GeneralFunctionsVariables.Companion.PasswordTransformationClass()
            v.setSelection(start, end)
        }
    }
}
