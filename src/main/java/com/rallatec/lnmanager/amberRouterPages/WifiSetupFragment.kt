/*
 * Displays the router's 2.4G and 5G WiFi settings (radio switch, SSID, password) and writes back
 * only the bands the user changed. onCreateView wires the inputs and then starts a chained load:
 * the 2G config is fetched first, and its callback starts the 5G fetch. Only after the 5G fetch
 * completes are the watchers attached that mirror 2G into 5G and clear password errors. The Save
 * button runs a fixed sequence of checks and asks for confirmation, then saveConfig compares the
 * form with the copies kept in wifiConfig2g and wifiConfig5g. A router result of 302 at any stage
 * sends the user to the login page, and a finished save returns to AmberListActivity.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedPages.RouterGroupFragment
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager
import com.rallatec.lnmanager.amberRouterUtilities.WifiRouter
import com.rallatec.lnmanager.debugMsg
import java.lang.ref.WeakReference
import java.net.SocketException
import java.net.UnknownHostException
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment: CustomFragment () {
    companion object {
        /**
         * Result extra that goToLoginPage sets to true on the activity's result intent when this
         * fragment is not hosted inside a RouterGroupFragment.
         */
        const val EXTRA_ROUTER_LOGIN_REQUIRED = "com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED"
        /**
         * Minimum password length, shared by the focus-loss check, the PasswordTextWatcher and the
         * lower bound of the save-time password regex.
         */
        const val WIFI_PASSWORD_LENGTH_MIN = 8
    }

    /**
     * Holds the values last read from the router for this band and starts as (false, "", ""), so
     * if loading fails any filled-in form differs from it in saveConfig and is sent.
     */
    private val wifiConfig2g: WifiRouter.WifiConfig =WifiRouter.WifiConfig(false, "", "")
    private val wifiConfig5g: WifiRouter.WifiConfig =WifiRouter.WifiConfig(false, "", "")

    private lateinit var switch2g: SwitchCompat
    private lateinit var switch5g: SwitchCompat
    private lateinit var edit2gSsid: EditText
    private lateinit var edit2gPassword: EditText
    private lateinit var edit5gSsid: EditText
    private lateinit var edit5gPassword: EditText
    private lateinit var view2gPasswordEye: View
    private lateinit var icon2gPasswordEye: ImageView
    private lateinit var view5gPasswordEye: View
    private lateinit var icon5gPasswordEye: ImageView
    private lateinit var checkSameAsAbove: CheckBox
    private lateinit var saveButton: Button
    private lateinit var text2gPasswordInvalid: TextView
    private lateinit var text5gPasswordInvalid: TextView
    /**
     * Nullable because the watchers are created only in startMonitorSsidPasswordChange, which may
     * not run; stopMonitorSsidPasswordChange checks for null before removing them.
     */
    private var pwd2gValidationListener: WifiSetupFragment.PasswordTextWatcher? = null
    private var pwd5gValidationListener: WifiSetupFragment.PasswordTextWatcher? = null
    /**
     * Shared by the confirm dialog and the save-progress dialog so dismissDialog can close
     * whichever is current; the validation error dialogs use separate local instances.
     */
    private lateinit var dialog: Dialog
    /**
     * Taken from RouterManager in onCreate; loading and saving do anything only when it is a
     * WifiRouter, and other router types leave the form empty.
     */
    private lateinit var router: Router

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        router = RouterManager.getRouter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(R.layout.fragment_wifi_setup, container, false)

        edit2gSsid = rootView.findViewById(R.id.edit_wifi_setup_2g_ssid)
        edit5gSsid = rootView.findViewById(R.id.edit_wifi_setup_5g_ssid)
        switch2g = rootView.findViewById(R.id.switch_wifi_setup_2g)
        switch5g = rootView.findViewById(R.id.switch_wifi_setup_5g)
        rootView.findViewById<ImageView>(R.id.image_wifi_setup_back_icon).setOnClickListener {
            activity?.finish()
        }

        edit2gPassword = rootView.findViewById(R.id.edit_wifi_setup_2g_password)
        // Both password fields start masked; InputEyeClickListener later switches the mask off and
        // on.
        setTransformationMethod(false, edit2gPassword)
        edit5gPassword = rootView.findViewById(R.id.edit_wifi_setup_5g_password)
        setTransformationMethod(false, edit5gPassword)

        view2gPasswordEye = rootView.findViewById(R.id.layout_wifi_setup_2g_password_input_eye)
        icon2gPasswordEye = rootView.findViewById(R.id.image_wifi_setup_2g_password_input_eye)
        // Each eye gets its own listener instance, so the 2G and 5G show or hide states toggle
        // independently.
        view2gPasswordEye.setOnClickListener(InputEyeClickListener(icon2gPasswordEye, edit2gPassword))

        view5gPasswordEye = rootView.findViewById(R.id.layout_wifi_setup_5g_password_input_eye)
        icon5gPasswordEye = rootView.findViewById(R.id.image_wifi_setup_5g_password_input_eye)
        view5gPasswordEye.setOnClickListener(InputEyeClickListener(icon5gPasswordEye, edit5gPassword))

        text2gPasswordInvalid = rootView.findViewById(R.id.text_wifi_setup_2g_password_invalid)
        // The error is shown or cleared only when the field loses focus, using length alone. For
        // example, "abc1234" (7 characters) is marked invalid and "abc12345" is marked valid; the
        // PasswordTextWatcher clears the error early while the user types.
        edit2gPassword.onFocusChangeListener = View.OnFocusChangeListener { v:View?, hasfocus: Boolean ->
            if (!hasfocus) {
                GeneralFunctionsVariables.showInputValidation(this.requireContext(), edit2gPassword, text2gPasswordInvalid, 
                    edit2gPassword.text.length >= WIFI_PASSWORD_LENGTH_MIN)
            }
        }

        text5gPasswordInvalid = rootView.findViewById(R.id.text_wifi_setup_5g_password_invalid)
        edit5gPassword.onFocusChangeListener = View.OnFocusChangeListener { v:View?, hasfocus: Boolean ->
            if (!hasfocus) {
                GeneralFunctionsVariables.showInputValidation(this.requireContext(), edit5gPassword, text5gPasswordInvalid, 
                    edit5gPassword.text.length >= WIFI_PASSWORD_LENGTH_MIN)
            }
        }
        checkSameAsAbove = rootView.findViewById(R.id.check_wifi_setup_5g_same_as_above)
        // While checked, the 5G fields are disabled and kept as copies of 2G. Unchecking
        // re-enables them but leaves the copied text in place.
        checkSameAsAbove.setOnCheckedChangeListener { _, checked ->
            edit5gSsid.isEnabled = !checked
            edit5gPassword.isEnabled = !checked
            if (checked) {
                // Fill 5G WiFi SSID with 2G one + '_5G' such as xxxx_5G
                edit5gSsid.setText("${edit2gSsid.text}_5G")
                // Fill 5G WiFi password with 2G one
                edit5gPassword.setText(edit2gPassword.text.toString())
            }
        }

        saveButton = rootView.findViewById(R.id.button_wifi_setup_save)
        saveButton.setOnClickListener {

            // SSID rule: up to 32 characters from the allowed set. The empty case is caught
            // earlier, so {0,32} in effect means 1 to 32 here.
            val ssidRegex = "^[A-Za-z !#\$%&'()*+,\\-./:;<=>?@\\[\\]_`^}{|~\\d]{0,32}\$".toRegex()
            // The password must be 8 to 62 characters from the same set. "pass word1" passes,
            // while "pass12" is too short and "pa\ss" fails because backslash is outside the set.
            val psdRegex = "^(?!.*[\\\\][r])(?!.*[\\\\][n])[A-Za-z !#\$%&'()*+,\\-./:;<=>?@\\[\\]_`^}{|~\\d]{$WIFI_PASSWORD_LENGTH_MIN,62}\$".toRegex()

            // Checks run in a fixed order (2G SSID, 2G password, 5G SSID, 5G password), and each
            // field is tested for empty, then surrounding whitespace, then the regex. Only the
            // first failure produces a dialog and takes focus.
            if (edit2gSsid.text.toString().isEmpty()) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_ssid_empty).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_2g)))
                edit2gSsid.requestFocus()
            } else if (edit2gSsid.text.toString().trim().length != edit2gSsid.text.toString().length) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_ssid_invalid).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_2g)))
                edit2gSsid.requestFocus()
            } else if (!ssidRegex.containsMatchIn(edit2gSsid.text.toString())) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_ssid_invalid).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_2g)))
                edit2gSsid.requestFocus()
            } else if (edit2gPassword.text.toString().isEmpty()) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_pwd_empty).replace("%name",
                        getString(R.string.ambermanager_routerwifi_2g)))
                edit2gPassword.requestFocus()
            } else if (edit2gPassword.text.toString().trim().length != edit2gPassword.text.toString().length) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_pwd_invalid).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_2g)))
                edit2gPassword.requestFocus()
            } else if (!psdRegex.containsMatchIn(edit2gPassword.text.toString().trim())) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title),
                    getString(R.string.ambermanager_wifi_setup_pwd_invalid).replace("%name",
                        getString(R.string.ambermanager_routerwifi_2g)))
                edit2gPassword.requestFocus()
            } else if (edit5gSsid.text.toString().isEmpty()) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_ssid_empty).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_5g)))
                edit5gSsid.requestFocus()
            } else if (edit5gSsid.text.toString().trim().length != edit5gSsid.text.toString().length) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_ssid_invalid).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_5g)))
                edit5gSsid.requestFocus()
            } else if (!ssidRegex.containsMatchIn(edit5gSsid.text.toString().trim())) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_ssid_invalid).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_5g)))
                edit5gSsid.requestFocus()
            } else if (edit5gPassword.text.toString().isEmpty()) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_pwd_empty).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_5g)))
                edit5gPassword.requestFocus()
            } else if (edit5gPassword.text.toString().trim().length != edit5gPassword.text.toString().length) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title), 
                    getString(R.string.ambermanager_wifi_setup_pwd_invalid).replace("%name", 
                        getString(R.string.ambermanager_routerwifi_5g)))
                edit5gPassword.requestFocus()
            } else if (!psdRegex.containsMatchIn(edit5gPassword.text.toString().trim())) {
                val dialog = Dialog(requireContext())
                GeneralFunctionsVariables.showTextWithOkDialog(dialog, getString(R.string.ambermanager_all_error_title),
                    getString(R.string.ambermanager_wifi_setup_pwd_invalid).replace("%name",
                        getString(R.string.ambermanager_routerwifi_5g)))
                edit5gPassword.requestFocus()
            } else {
                // Reached only when all twelve checks pass; saving waits for the confirm dialog's
                // OK button.
                showConfirmSaveDialog()
            }
        }

        // Starts the 2G then 5G load chain. The views above must already be assigned, because the
        // callbacks write into them.
        load2gConfig()

        return rootView
    }

    /**
     * Shows or hides the text of every password field passed in. Each eye gets its own instance,
     * so bShowPassword tracks one eye's state starting from masked.
     */
    private inner class InputEyeClickListener (imageView: ImageView, vararg editext: EditText) :
        View.OnClickListener {
        private var bShowPassword = false
        private val passwordEditext = editext
        private val inputEyeImageView: ImageView = imageView
        override fun onClick(view: View?) {
            bShowPassword = !bShowPassword
            // The "off" icon is shown while the text is visible, and the "on" icon while it is
            // masked.
            inputEyeImageView.setImageResource(if (bShowPassword) R.drawable.input_eye_off
            else R.drawable.input_eye_on)
            for (i in 0..passwordEditext.size-1) {
                // Sets the default typeface before changing the transformation, so shown and
                // masked text use the same font.
                passwordEditext[i].typeface = Typeface.DEFAULT
            }
            setTransformationMethod (bShowPassword, *passwordEditext)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Closes any confirm or progress dialog and detaches the text watchers before the views
        // are released.
        dismissDialog()
        stopMonitorSsidPasswordChange()
    }

    private fun dismissDialog() {
        // The isInitialized check is needed because dialog is first assigned only when the confirm
        // dialog or the save progress dialog is created.
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    private fun goToLoginPage() {
        val fragment = parentFragment
        val activity = activity
        // Inside a RouterGroupFragment the parent switches back to its root child. Otherwise the
        // activity finishes with RESULT_OK and EXTRA_ROUTER_LOGIN_REQUIRED set to true for its
        // caller.
        if (fragment != null && fragment is RouterGroupFragment) {
            fragment.goRootChildFragment()
        } else if (activity != null) {
            val intent = Intent()
            intent.putExtra(EXTRA_ROUTER_LOGIN_REQUIRED, true)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    private fun load2gConfig() {
        // For routers that are not a WifiRouter nothing is requested, so neither the loading
        // dialog nor the watchers are started.
        if (router is WifiRouter) {
            (router as WifiRouter).getWifiConfig(WifiRouter.RadioBand.BAND_2G, object : Router.AsyncCallback {
                override fun onStart () {
                    // This loading dialog stays up across both requests; load5gConfig's onStop is
                    // where it gets dismissed.
                    showLoadingDialog()
                }

                override fun onSuccess (result: Router.CommandResult) {
                    try {
                        val jsonData: JSONObject = result.httpResponse.body.data as JSONObject
                        // The router reports a radio-off flag, so the band is enabled only when
                        // that value is 0. For example, 0 gives enable = true and 1 gives false.
                        wifiConfig2g.enable = jsonData.getInt((router as WifiRouter).strWifiKeyRadioOff2G) == 0
                        switch2g.isChecked = wifiConfig2g.enable
                        wifiConfig2g.ssid = jsonData.getString((router as WifiRouter).strWifiKeySsid)
                        edit2gSsid.setText(wifiConfig2g.ssid)
                        // Moves the cursor to the end of the loaded text.
                        edit2gSsid.setSelection(edit2gSsid.text.length)
                        wifiConfig2g.password = jsonData.getString((router as WifiRouter).strWifiKeyPassword)
                        edit2gPassword.setText(wifiConfig2g.password)
                        edit2gPassword.setSelection(edit2gPassword.text.length)
                    } catch (e: ClassCastException) {
                        debugMsg("load WiFi 2.4G configuration failed (ClassCastException): $result")
                    } catch (e: JSONException) {
                        debugMsg("load WiFi 2.4G configuration failed (JSONException): $result")
                    }
                    // Runs even when parsing failed, so the 5G load always follows a successful 2G
                    // reply.
                    load5gConfig()
                }

                override fun onFailure (result: Router.CommandResult) {
                    debugMsg("load WiFi 2.4G configuration failed: $result")
                    var errorHandled = false

                    // On network loss the chain stops here: the loading dialog is closed, the 5G
                    // config is not loaded, and the watchers are never attached.
                    if (result.errorCode == Router.ERR_NETWORK_LOSS) {
                        dismissLoadingDialog()
                        return
                    } else {
                        try {
                            // A missing or non-JSON body is routed into the ClassCastException
                            // handler, which only logs, and the 5G load then continues.
                            val jsonData = result.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                            val ret = jsonData.getInt(router.strCommonResult)
                            // A result of 302 is treated as needing a login: the 5G load is
                            // skipped and goToLoginPage runs.
                            if (ret == 302) {
                                errorHandled = true
                                dismissLoadingDialog()
                                goToLoginPage()
                            }
                        } catch (e: ClassCastException) {
                            debugMsg("load WiFi 2.4G configuration failed (ClassCastException): $result")
                        } catch (e: JSONException) {
                            debugMsg("load WiFi 2.4G configuration failed (JSONException): $result")
                        }
                    }
                    if (!errorHandled) {
                        // Any other failure still moves on to the 5G load, so the form shows
                        // whatever can be read.
                        load5gConfig()
                    }
                }
            })
        }
    }

    private fun load5gConfig() {
        if (router is WifiRouter) {
            (router as WifiRouter).getWifiConfig(WifiRouter.RadioBand.BAND_5G, object : Router.AsyncCallback {
                // Closes the loading dialog that load2gConfig's onStart opened.
                override fun onStop () {
                    dismissLoadingDialog()
                }

                override fun onSuccess (result: Router.CommandResult) {
                    try {
                        val jsonData = result.httpResponse.body.data as JSONObject
                        wifiConfig5g.enable = jsonData.getInt((router as WifiRouter).strWifiKeyRadioOff5G) == 0
                        switch5g.isChecked = wifiConfig5g.enable
                        wifiConfig5g.ssid = jsonData.getString((router as WifiRouter).strWifiKeySsid)
                        edit5gSsid.setText(wifiConfig5g.ssid)
                        edit5gSsid.setSelection(edit5gSsid.text.length)
                        wifiConfig5g.password = jsonData.getString((router as WifiRouter).strWifiKeyPassword)
                        edit5gPassword.setText(wifiConfig5g.password)
                        edit5gPassword.setSelection(edit5gPassword.text.length)

                        // check whether 5G config is same as 2G with '_5G' suffix or not
                        if (wifiConfig5g.ssid == edit2gSsid.text.toString() + "_5G" &&
                            wifiConfig5g.password == edit2gPassword.text.toString()) {
                            // Checking the box fires its listener, which disables the 5G fields
                            // and rewrites them with the same values they already hold.
                            checkSameAsAbove.isChecked = true
                        }
                    } catch (e: ClassCastException) {
                        debugMsg("load WiFi 5G configuration failed (ClassCastException): $result")
                    } catch (e: JSONException) {
                        debugMsg("load WiFi 5G configuration failed (JSONException): $result")
                    }
                    // Watchers are attached only now, so the setText calls made while loading
                    // neither mirror 2G into 5G nor trigger the password watchers.
                    startMonitorSsidPasswordChange()
                }

                override fun onFailure(result: Router.CommandResult) {
                    debugMsg("load WiFi 5G configuration failed: $result")
                    var errorHandled = false

                    // On network loss the watchers are not attached, so later 2G edits are not
                    // copied into 5G.
                    if (result.errorCode == Router.ERR_NETWORK_LOSS) {
                        return
                    } else {
                        try {
                            val jsonData = result.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                            val ret = jsonData.getInt(router.strCommonResult)
                            if (ret == 302) {
                                errorHandled = true
                                goToLoginPage()
                            }
                        } catch (e: ClassCastException) {
                            debugMsg("load WiFi 5G configuration failed (ClassCastException): $result")
                        } catch (e: JSONException) {
                            debugMsg("load WiFi 5G configuration failed (JSONException): $result")
                        }
                    }
                    // Failures other than network loss or 302 still attach the watchers, leaving
                    // the form editable.
                    if (!errorHandled) {
                        startMonitorSsidPasswordChange()
                    }
                }
            })
        }
    }

    private fun saveConfig() {
        if (router is WifiRouter) {
            // A band's config is sent only when isTheSameConfig reports a difference from the
            // loaded copy; otherwise null is passed for that band. Values are trimmed, which
            // matches the validated text.
            val newConfig2g =
                if (!wifiConfig2g.isTheSameConfig(switch2g.isChecked,
                        edit2gSsid.text.toString().trim(), edit2gPassword.text.toString().trim())) {
                    WifiRouter.WifiConfig(switch2g.isChecked, edit2gSsid.text.toString().trim(),
                        edit2gPassword.text.toString().trim())
                } else null
            val newConfig5g =
                if (!wifiConfig5g.isTheSameConfig(switch5g.isChecked,
                        edit5gSsid.text.toString().trim(), edit5gPassword.text.toString().trim())) {
                    WifiRouter.WifiConfig(switch5g.isChecked, edit5gSsid.text.toString().trim(),
                        edit5gPassword.text.toString().trim())
                } else null
            (router as WifiRouter).setWifiConfig (newConfig2g, newConfig5g, object : Router.AsyncCallback {
                // The progress dialog is stored in the shared dialog field, so both onStop and
                // onDestroyView can dismiss it.
                override fun onStart () {
                    dialog = Dialog(this@WifiSetupFragment.requireContext())
                    GeneralFunctionsVariables.showLoadingWaitDialog(dialog,
                        this@WifiSetupFragment.requireContext()
                            .getString(R.string.ambermanager_wifi_setup_dlg_save_ongoing_text))
                }

                override fun onStop () {
                    dismissDialog()
                }

                // A successful save leaves this screen for the router list.
                override fun onSuccess(result: Router.CommandResult) {
                    gotoFinderPage()
                }

                override fun onFailure(result: Router.CommandResult) {
                    // On network loss nothing happens beyond onStop closing the progress dialog.
                    if (result.errorCode == Router.ERR_NETWORK_LOSS) {
                        return
                    }
                    val exception = result.httpResponse.exception
                    // A SocketException or UnknownHostException during the save is handled the
                    // same way as success: the app goes to the finder page.
                    if (exception is SocketException || exception is UnknownHostException) {
                        gotoFinderPage()
                    } else {
                        debugMsg("save WiFi configuration failed: $result")

                        // The body is parsed only when there is no exception. Other exceptions are
                        // logged and leave the user on this screen.
                        if (exception == null) {
                            try {
                                val jsonData = result.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                                val ret = jsonData.getInt(router.strCommonResult)
                                // 302 leads to the login page, and any other result code shows the
                                // save-failed dialog.
                                if (ret == 302) {
                                    goToLoginPage()
                                } else {
                                    GeneralFunctionsVariables.showTextWithOkDialog(
                                        Dialog(this@WifiSetupFragment.requireContext()),
                                        WeakReference(this@WifiSetupFragment.requireContext()), true,
                                        this@WifiSetupFragment.requireContext()
                                            .getString(R.string.ambermanager_wifi_setup_dlg_save_failed_text)
                                    )
                                }
                            } catch (e: ClassCastException) {
                                debugMsg("save WiFi configuration failed (ClassCastException): $result")
                            } catch (e: JSONException) {
                                debugMsg("save WiFi configuration failed (JSONException): $result")
                            }
                        }
                    }
                }

                // FLAG_ACTIVITY_CLEAR_TOP means that if AmberListActivity is already in the task,
                // the activities above it are finished and it comes to the front.
                private fun gotoFinderPage () {
                    val finderIntent = Intent ()
                    finderIntent.setClass(requireActivity(), AmberListActivity::class.java)
                    finderIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

                    requireActivity().startActivity(finderIntent)
                }
            })
        }
    }

    /**
     * Watches one password field and only ever clears its error, never shows one. The error is set
     * by the focus-loss listener, and this clears it as soon as the length reaches the minimum,
     * for example when a 7-character entry gains an eighth character.
     */
    private class PasswordTextWatcher(val context: Context?, val inputView: EditText, val errorView: TextView) 
    : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            if (context != null) {
                // Does nothing while no error is visible, so it never hides or shows anything the
                // focus listener did not set.
                if (errorView.visibility == View.VISIBLE && 
                    inputView.text.length >= WIFI_PASSWORD_LENGTH_MIN) {
                    // The entered characters is changed to more than the minimum one, 
                    // so show error to false immediately to give user UX good experiemnce
                    GeneralFunctionsVariables.showInputValidation(context, inputView, errorView, true)
                }
            }
        }
    }

    /**
     * Switches each field between plain and masked text and keeps the cursor or selection where it
     * was.
     */
    private fun setTransformationMethod(isShowPassword: Boolean, vararg editext: EditText) {
        for (i in 0 .. editext.size-1) {
            // The selection is read before the transformation changes so it can be put back
            // afterwards.
            val startLocation = editext[i].selectionStart
            val endLocation = editext[i].selectionEnd

            // null shows the raw text, while the PasswordTransformationClass instance masks it.
            editext[i].transformationMethod = if (isShowPassword) null
                else GeneralFunctionsVariables.Companion.PasswordTransformationClass()
            editext[i].setSelection(startLocation, endLocation)
        }
    }

    private fun showConfirmSaveDialog() {
        dialog = Dialog(requireContext())
        // When both radios are off, a different confirm message is shown.
        if (!switch2g.isChecked && !switch5g.isChecked) {
            GeneralFunctionsVariables.showTextWithOkDialog(dialog, 
                requireContext().getString(R.string.ambermanager_routerwifi_confirm_change_setting_title),
                requireContext().getString(R.string.ambermanager_wifi_setup_dlg_save_confirm_both_off))
        } else {
            GeneralFunctionsVariables.showTextWithOkDialog(dialog, 
                requireContext().getString(R.string.ambermanager_routerwifi_confirm_change_setting_title),
                requireContext().getString(R.string.ambermanager_wifi_setup_dlg_save_confirm_text))
        }
        // The dialog can be cancelled by the back button or the Cancel view, which is made visible
        // here; in either case nothing is saved.
        dialog.setCancelable(true)
        dialog.findViewById<TextView>(R.id.cancel).apply {
            this.visibility = View.VISIBLE
            this.setOnClickListener {
                dialog.dismiss()
            }
        }
        // OK closes the confirm dialog before saveConfig replaces the shared dialog field with the
        // progress dialog in onStart.
        dialog.findViewById<TextView>(R.id.ok).apply {
            this.setOnClickListener {
                dialog.dismiss()
                saveConfig()
            }
        }
    }

    /**
     * Attached to the 2G SSID and password fields. While "same as above" is checked, every edit
     * rewrites both 5G fields.
     */
    private val ssidPasswordChangedListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // For example, 2G SSID "Home" with password "abcd1234" sets 5G to "Home_5G" and
            // "abcd1234". Changing 2G SSID to "Home2" updates 5G to "Home2_5G".
            if (checkSameAsAbove.isChecked) {
                // Fill 5G WiFi SSID with 2G one + '_5G' such as xxxx_5G
                edit5gSsid.setText("${edit2gSsid.text}_5G")
                // Fill 5G WiFi password with 2G one
                edit5gPassword.setText(edit2gPassword.text.toString())
            }
        }
    }

    /**
     * Called after the 5G load finishes or fails without network loss. Each call adds the
     * listeners again and creates new password watchers.
     */
    private fun startMonitorSsidPasswordChange() {
        edit2gSsid.addTextChangedListener(ssidPasswordChangedListener)
        edit2gPassword.addTextChangedListener(ssidPasswordChangedListener)

        // context can be null here, and the watcher then does nothing.
        pwd2gValidationListener = PasswordTextWatcher(context, edit2gPassword, text2gPasswordInvalid)
        edit2gPassword.addTextChangedListener(pwd2gValidationListener)

        pwd5gValidationListener = PasswordTextWatcher(context, edit5gPassword, text5gPasswordInvalid)
        edit5gPassword.addTextChangedListener(pwd5gValidationListener)
    }

    /**
     * Removing a listener that was never added has no effect, so this is also correct when
     * startMonitorSsidPasswordChange never ran.
     */
    private fun stopMonitorSsidPasswordChange() {
        edit2gSsid.removeTextChangedListener(ssidPasswordChangedListener)
        edit2gPassword.removeTextChangedListener(ssidPasswordChangedListener)

        // Only the most recently created watcher for each field is removed.
        if (pwd2gValidationListener != null) {
            edit2gPassword.removeTextChangedListener(pwd2gValidationListener)
        }

        if (pwd5gValidationListener != null) {
            edit5gPassword.removeTextChangedListener(pwd5gValidationListener)
        }
    }
}
