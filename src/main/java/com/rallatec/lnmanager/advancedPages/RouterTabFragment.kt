/*
 * Shows a router status tab with the router's title, internet status, WAN connection type,
 * firmware state, and the SSID and on/off state of the 2G and 5G radios, and opens router setting
 * pages in AmberRouterActivity. Data loads through a chain of asynchronous router calls started
 * from onShow. The chain reads the firmware version, then the serial, then the connection type and
 * new-firmware status side by side, then the 2G and finally the 5G Wi-Fi config, and each callback
 * starts the next step. Results are also stored in shared fields reached through Router, and the
 * connection-type step reads the stored version to choose how internet reachability is checked. A
 * failure whose JSON result is 302, or a setting page that returns saying login is required, sends
 * the parent RouterGroupFragment back to its root child.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.preference.PreferenceManager
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.CustomChildFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.Version
import com.rallatec.lnmanager.amberRouterPages.AmberRouterActivity
import com.rallatec.lnmanager.amberRouterUtilities.AmberRouter
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager
import com.rallatec.lnmanager.amberRouterUtilities.WifiRouter
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions

import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class RouterTabFragment : CustomChildFragment() {
    /**
     * The request codes let onActivityResult tell which setting page returned. The preference key
     * records the "never show again" choice for the bridge guide dialog.
     */
    companion object {
        const val PREF_HIDE_BRIDGE_SETUP_GUIDE = "hide_bridge_setup_guide"
        const val REQUEST_CODE_LAUNCH_WAN_SETTINGS = 1
        const val REQUEST_CODE_LAUNCH_WIFI_SETTINGS = 2
        const val REQUEST_CODE_LAUNCH_FW_UPGRADE_SETTINGS = 3
        const val REQUEST_CODE_LAUNCH_PASSWORD_SETTINGS = 4
    }

    private lateinit var titleView: TextView
    private lateinit var titleMoreIcon: ImageView

    private lateinit var currentConnectionStatusIcon: ImageView
    private lateinit var currentConnectionStatusText: TextView
    private lateinit var currentConnectionType: TextView
    private lateinit var currentFirmwareVersion: TextView
    private lateinit var icon2gEnabled: ImageView
    private lateinit var icon5gEnabled: ImageView
    private lateinit var currentWirelessName1: TextView
    private lateinit var currentWirelessName2: TextView

    private lateinit var itemConnectionType: View
    private lateinit var itemWireless: View
    private lateinit var itemPassword: View
    private lateinit var itemFwUpgrade: View

    /**
     * This is set in onCreate from RouterManager, before any click handler or loading step can
     * run. Every loading step and the login go through this one instance.
     */
    private lateinit var router: Router
    /**
     * Holds only the login, login-error and Wi-Fi error dialogs, so dismissDialog and onHide can
     * close them. The bridge guide dialog is never stored here.
     */
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = RouterManager.getRouter()
    }

    /**
     * Binds every lateinit view that router callbacks write to later. A callback that touches
     * these fields must not be started before this method has run.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.advanced_router_tab, container, false)

        currentConnectionStatusIcon = rootView.findViewById(R.id.connection_status_icon)
        currentConnectionStatusText = rootView.findViewById(R.id.connection_status_description)
        currentConnectionType = rootView.findViewById(R.id.current_connection_type)
        currentFirmwareVersion = rootView.findViewById<TextView>(R.id.current_firmware_version)
        currentWirelessName1 = rootView.findViewById(R.id.current_wireless_name_1)
        currentWirelessName2 = rootView.findViewById(R.id.current_wireless_name_2)
        icon2gEnabled = rootView.findViewById(R.id.image_router_tab_ssid_2g)
        icon5gEnabled = rootView.findViewById(R.id.image_router_tab_ssid_5g)

        itemConnectionType = rootView.findViewById(R.id.layout_router_settings_connection_type_item)
        itemWireless = rootView.findViewById(R.id.layout_router_settings_wireless_item)
        itemPassword = rootView.findViewById(R.id.layout_router_settings_password_item)
        itemFwUpgrade = rootView.findViewById(R.id.layout_router_settings_firmware_upgrade_item)

        titleMoreIcon = rootView.findViewById(R.id.image_router_tab_title_more)
        titleView = rootView.findViewById(R.id.text_router_tab_title)

        // Only an AdvancedSettingsActivity host has a drawer to open; with any other host the tap
        // does nothing.
        titleMoreIcon.setOnClickListener {
            if (activity is AdvancedSettingsActivity) {
                (activity as AdvancedSettingsActivity).openDrawer()
            }
        }

        // Each settings row opens AmberRouterActivity with the name of the page to show and its
        // own request code, so its result comes back to onActivityResult under that code.
        itemWireless.setOnClickListener {
            Intent(requireContext(), AmberRouterActivity::class.java).apply {
                putExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME", "WifiSetupFragment")
                startActivityForResult(this, REQUEST_CODE_LAUNCH_WIFI_SETTINGS)
            }
        }

        itemConnectionType.setOnClickListener {
            Intent(requireContext(), AmberRouterActivity::class.java).apply {
                putExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME", "SetRouterModeFragment")
                // Of the four rows, only the connection-type page gets this extra flag.
                putExtra("from_advanced_settings", true)
                startActivityForResult(this, REQUEST_CODE_LAUNCH_WAN_SETTINGS)
            }
        }

        itemPassword.setOnClickListener {
            Intent(requireContext(), AmberRouterActivity::class.java).apply {
                putExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME", "RouterPasswordFragment")
                startActivityForResult(this, REQUEST_CODE_LAUNCH_PASSWORD_SETTINGS)
            }
        }

        itemFwUpgrade.setOnClickListener {
            Intent(requireContext(), AmberRouterActivity::class.java).apply {
                putExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME", "FirmwareUpgradeFragment")
                startActivityForResult(this, REQUEST_CODE_LAUNCH_FW_UPGRADE_SETTINGS)
            }
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Returning early when state is restored means the guide appears only on a fresh creation,
        // not again after a rotation or a restore.
        if (savedInstanceState != null) return
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // getBoolean throws ClassCastException if the key already holds a value of another type.
        // That case is logged, and the guide is then not shown.
        try {
            if (!sp.getBoolean(PREF_HIDE_BRIDGE_SETUP_GUIDE, false)) {
                showBridgeModeSetupGuideDialog()
            }
        } catch (e: ClassCastException) {
            debugMsg(Log.ERROR, "wrong type with pref: " + PREF_HIDE_BRIDGE_SETUP_GUIDE, e)
        }
    }

    private fun showBridgeModeSetupGuideDialog() {
        context?.let {
            val contentTemplate = it.getString(R.string.ambermanager_router_bridge_guide_content)
            val contentSpannable = SpannableStringBuilder(contentTemplate)

            // replaceText returns the positions where the placeholder was put, and those positions
            // are then made bold. The upgrade hint below is coloured in the same way, using the
            // positions its own replacement returns.
            GeneralFunctionsVariables.replaceText(contentSpannable, "%wan_mode", it.getString(R.string.ambermanager_all_wan_mode))
                .let { locations -> GeneralFunctionsVariables.setTextStyle(contentSpannable, locations, StyleSpan(Typeface.BOLD)) }

            GeneralFunctionsVariables.replaceText(contentSpannable, "%upgrade_hint", it.getString(R.string.ambermanager_router_bridge_guide_upgrade_hint))
                .let { locations -> GeneralFunctionsVariables.setTextColor(contentSpannable, locations,
                    ContextCompat.getColor(it, R.color.router_bridge_guide_upgrade_hint)) }

            // If showCustomDialog returns null, nothing is set up. The lambda parameter shadows
            // the dialog field, so this dialog is not kept for dismissDialog.
            showCustomDialog(R.layout.dialog_router_bridge_guide)?.let { dialog ->
                dialog.findViewById<TextView>(R.id.text_router_bridge_guide_content).text = contentSpannable
                dialog.findViewById<TextView>(R.id.text_router_bridge_guide_ok).setOnClickListener {
                    // The preference is written only when the box is checked. Closing with the box
                    // unchecked keeps the guide showing on later fresh creations.
                    if (dialog.findViewById<CheckBox>(R.id.check_router_bridge_guide_never_show_again).isChecked) {
                        PreferenceManager.getDefaultSharedPreferences(dialog.context).edit().putBoolean(PREF_HIDE_BRIDGE_SETUP_GUIDE, true).apply()
                        debugMsg(Log.INFO, "hide router bridge mode setup guide")
                    }
                    dialog.dismiss()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All four setting pages are handled the same way: if the returned intent says router
        // login is required, the tab goes back to the login page. A null intent, a false or
        // missing extra, or any other request code does nothing.
        when (requestCode) {
            REQUEST_CODE_LAUNCH_WAN_SETTINGS -> {
                if (data?.getBooleanExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED", false) == true) {
                    goToLoginPage()
                }
            }
            REQUEST_CODE_LAUNCH_WIFI_SETTINGS -> {
                if (data?.getBooleanExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED", false) == true) {
                    goToLoginPage()
                }
            }
            REQUEST_CODE_LAUNCH_FW_UPGRADE_SETTINGS -> {
                if (data?.getBooleanExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED", false) == true) {
                    goToLoginPage()
                }
            }
            REQUEST_CODE_LAUNCH_PASSWORD_SETTINGS -> {
                if (data?.getBooleanExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED", false) == true) {
                    goToLoginPage()
                }
            }
        }
    }

    /**
     * Falls back to a fixed title when the connected name is blank, then starts the loading chain
     * at its first step.
     */
    override fun onShow() {
        super.onShow()
        titleView.text = GeneralFunctionsVariables.connectedAmberName.ifBlank { "Amber name" }
        getFirmwareVersion()
    }

    /**
     * Closes a showing dialog held in the field so it does not stay on screen while the tab is
     * hidden.
     */
    override fun onHide() {
        super.onHide()
        dismissDialog()
    }

    /**
     * First checks that the device has a connected active network. Only then does it probe the
     * router's HTTP port in the background with a timeout of 1000. A reachable router starts
     * getWanConnectionStatus; no network, or a failed probe, shows the Wi-Fi error dialog instead.
     */
    private fun checkWifiConnection() {
        context?.let {
            val connManager = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connManager.activeNetworkInfo
            if (activeNetwork == null || !activeNetwork.isConnected) {
                showWifiConnectionErrorDialog()
            } else {
                // The probe runs off the main thread. Its answer comes back through onFinish in
                // onPostExecute, so the dialog or the next router call starts on the main thread.
                NetworkCheckTask(Router.url, Router.PORT_HTTP, 1000,
                    object: AsyncTaskResult<Boolean> {
                        override fun onFinish(isNetworkReachable: Boolean) {
                            if (isNetworkReachable) {
                                getWanConnectionStatus()
                            } else {
                                showWifiConnectionErrorDialog()
                            }
                        }
                    }
                ).executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing. The field keeps its reference afterwards until the
     * next dialog replaces it.
     */
    private fun dismissDialog() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    /**
     * Internal functions of [RouterTabFragment].
     */

    private fun getConnectionType() {
        // This step is reached from getRouterSN, or from a failed firmware read. A success whose
        // body cannot be parsed is logged, and the chain still moves on to the 2G Wi-Fi step.
        router.getWanConnectionType(handler = object : Router.AsyncCallback {
            override fun onSuccess(commandResult: Router.CommandResult) {
                try {
                    val jsonObj = commandResult.httpResponse.body.data as JSONObject
                    val connectionType = jsonObj.getString(router.strWanKeyConnectionType)
                    // Without a context, the label and the internet check are skipped, but loading
                    // still continues to the 2G step after the try block.
                    context?.let {
                        // A type string that matches none of the four router values leaves the
                        // label as it was.
                        when (connectionType) {
                            router.strWanConnectionTypeDhcp -> {
                                currentConnectionType.text = it.getString(R.string.ambermanager_all_router_setting_dhcp)
                            }
                            router.strWanConnectionTypeBridge -> {
                                currentConnectionType.text = it.getString(R.string.ambermanager_all_router_setting_bridge)
                            }
                            router.strWanConnectionTypeStaticIp -> {
                                currentConnectionType.text = it.getString(R.string.ambermanager_all_router_setting_static_ip)
                            }
                            router.strWanConnectionTypePppoe -> {
                                currentConnectionType.text = it.getString(R.string.ambermanager_all_router_setting_pppoe)
                            }
                        }
                        // Check if Amber needs to use NAS to check internet connection
                        val currentVersion = if (Router.routerCurrentVersion.isNotBlank()) Router.routerCurrentVersion else "0.0.0"
                        // A blank stored version becomes "0.0.0" and is compared by Version with
                        // VERSION_INTERNET_CHECK. Routers at or above it report internet status in
                        // this same response; below it, a background task checks whether
                        // google.com is reachable. A failed firmware read stores "9.9.9", and that
                        // value then decides this branch.
                        if (Version(currentVersion) >= Version(AmberRouter.VERSION_INTERNET_CHECK)) {
                            showWanConnectionStatus(jsonObj.getInt(router.strWanKeyInternet) == 1)
                        } else {
                            CheckInternetViaNas("google.com", object : AsyncTaskResult<Boolean> {
                                override fun onFinish(isNetworkReachable: Boolean) {
                                    showWanConnectionStatus(isNetworkReachable)
                                }
                            }).executeOnExecutor(Executors.newCachedThreadPool())
                        }
                    }
                } catch (e: ClassCastException) {
                    debugMsg("getConnectionType() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getConnectionType() failed, JSONException: $commandResult")
                }
                getWirelessName2G() // keep loading
            }
            override fun onFailure(commandResult: Router.CommandResult) {
                // A lost network stops the chain without any message. A 302 result goes to login
                // and stops. Any other failure is logged and loading goes on.
                if (commandResult.errorCode == Router.ERR_NETWORK_LOSS) return
                var proceed = true
                try {
                    // A missing or non-JSON body is turned into a ClassCastException. It is then
                    // logged by the same handler, and proceed stays true.
                    val jsonObj = commandResult.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                    if (jsonObj.getInt(router.strCommonResult) == 302) {
                        proceed = false
                        goToLoginPage()
                    } else {
                        debugMsg("getConnectionType() failed: $commandResult")
                    }
                } catch (e: ClassCastException) {
                    debugMsg("getConnectionType() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getConnectionType() failed, JSONException: $commandResult")
                }
                if (proceed) getWirelessName2G() // keep loading
            }
        })
    }

    /**
     * First step of the chain, started by onShow and by getWanConnectionStatus. getConnectionType
     * reads the version stored here, and both success and failure lead to that step, directly or
     * through getRouterSN.
     */
    private fun getFirmwareVersion() {
        router.getSystemInformation(object : Router.AsyncCallback {
            override fun onSuccess(commandResult: Router.CommandResult) {
                try {
                    val jsonObj = commandResult.httpResponse.body.data as JSONObject
                    // Both values go into Router's shared fields. If the first key is missing, the
                    // JSONException also skips the version, which keeps whatever value it had
                    // before.
                    Router.latestUpdate = jsonObj.getString(router.strLastFW)
                    Router.routerCurrentVersion = jsonObj.getString(router.strSysInfoKeyFirmwareVersion)
                } catch (e: ClassCastException) {
                    debugMsg("getFirmwareVersion() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getFirmwareVersion() failed, JSONException: $commandResult")
                }
                getRouterSN() // keep loading
            }
            override fun onFailure(commandResult: Router.CommandResult) {
                if (commandResult.errorCode == Router.ERR_NETWORK_LOSS) return
                var proceed = true
                try {
                    val jsonObj = commandResult.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                    // These defaults are written only when the failed response has a JSON body,
                    // and they are written before the 302 check. So even a redirect overwrites any
                    // version read earlier.
                    Router.apply {
                        latestUpdate = "--"
                        routerCurrentVersion = "9.9.9"
                    }
                    if (jsonObj.getInt(router.strCommonResult) == 302) {
                        proceed = false
                        goToLoginPage()
                    } else {
                        debugMsg("getFirmwareVersion() failed: $commandResult")
                    }
                } catch (e: ClassCastException) {
                    debugMsg("getFirmwareVersion() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getFirmwareVersion() failed, JSONException: $commandResult")
                }
                // On failure the serial step is skipped, and the two steps that getRouterSN would
                // start are called directly.
                if (proceed) {
                    getConnectionType() // keep loading
                    getNewFirmware() // keep loading
                }
            }
        })
    }

    /**
     * Stores the serial from the guest-information response with an "LW" prefix; for example, an
     * "sn" of "123" becomes "LW123". Either outcome starts the connection-type and new-firmware
     * steps, so a failed serial read never blocks loading. Unlike the other steps, a lost network
     * or a 302 result is not checked here.
     */
    private fun getRouterSN() {
        router.getGuestInformation(object : Router.AsyncCallback {
            override fun onSuccess(commandResult: Router.CommandResult) {
                try {
                    val jsonObj = commandResult.httpResponse.body.data as JSONObject
                    Router.routerSn = "LW" + jsonObj.getString("sn")
                } catch (e: ClassCastException) {
                    debugMsg("getRouterSN() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getRouterSN() failed, JSONException: $commandResult")
                }
                getConnectionType() // keep loading
                getNewFirmware() // keep loading
            }
            override fun onFailure(commandResult: Router.CommandResult) {
                debugMsg("getRouterSN() failed, ClassCastException: $commandResult")
                getConnectionType() // keep loading
                getNewFirmware() // keep loading
            }
        })
    }

    /**
     * Branch end: nothing runs after this on success or failure. The new-version flag is stored
     * before the context check, but the new version string is stored only while the fragment still
     * has a context.
     */
    private fun getNewFirmware() {
        router.getNewFirmwareStatus(object : Router.AsyncCallback {
            override fun onSuccess(commandResult: Router.CommandResult) {
                try {
                    val jsonObj = commandResult.httpResponse.body.data as JSONObject
                    Router.newVersionDetected = jsonObj.getBoolean("need_to_upgrade")
                    context?.let {
                        // When an upgrade is flagged, the label shows a "new version" text in red
                        // instead of a version number. Otherwise it shows the router's current
                        // version in grey.
                        if (Router.newVersionDetected) {
                            currentFirmwareVersion.text = it.getString(R.string.ambermanager_storagemain_new_version)
                            currentFirmwareVersion.setTextColor(Color.parseColor("#F44336"))
                            Router.routerNewVersion = jsonObj.getString("newVersion")
                        } else {
                            currentFirmwareVersion.text = jsonObj.getString("currentVersion")
                            currentFirmwareVersion.setTextColor(Color.parseColor("#FF616161"))
                        }
                    }
                } catch (e: ClassCastException) {
                    debugMsg("getNewFirmware() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getNewFirmware() failed, JSONException: $commandResult")
                }
            }
            override fun onFailure(commandResult: Router.CommandResult) {
                debugMsg("getNewFirmware() failed: $commandResult")
            }
        })
    }

    /**
     * Entry point used after the Wi-Fi check or a login. It reads only the internet flag from the
     * WAN response and shows it, then restarts the normal chain at getFirmwareVersion. The chain
     * may later show the internet status again from getConnectionType. The false argument is
     * passed straight to getWanConnectionType.
     */
    private fun getWanConnectionStatus() {
        router.getWanConnectionType(false, object : Router.AsyncCallback {
            override fun onSuccess(commandResult: Router.CommandResult) {
                try {
                    val jsonObj = commandResult.httpResponse.body.data as JSONObject
                    showWanConnectionStatus(
                            jsonObj.getInt(router.strWanKeyInternet) == 1
                    )
                } catch (e: ClassCastException) {
                    debugMsg("getWanConnectionStatus() failed, ClassCastException: $commandResult")
                } catch (e: JSONException) {
                    debugMsg("getWanConnectionStatus() failed, JSONException: $commandResult")
                }
                getFirmwareVersion() // keep loading
            }
            override fun onFailure(commandResult: Router.CommandResult) {
                if (commandResult.errorCode == Router.ERR_NETWORK_LOSS) return
                debugMsg("getWanConnectionStatus() failed: $commandResult")
                getFirmwareVersion() // keep loading
            }
        })
    }

    private fun getWirelessName2G() {
        // Runs only for a WifiRouter. With any other router type, the chain ends here and both
        // Wi-Fi rows stay untouched.
        if (router is WifiRouter) {
            (router as WifiRouter).getWifiConfig(WifiRouter.RadioBand.BAND_2G, object : Router.AsyncCallback {
                override fun onSuccess(commandResult: Router.CommandResult) {
                    try {
                        val jsonObj = commandResult.httpResponse.body.data as JSONObject
                        val radioOff2G = jsonObj.getInt((router as WifiRouter).strWifiKeyRadioOff2G)
                        context?.let {
                            // A radio-off value of 0 shows the on icon; any other value shows the
                            // off icon. The SSID is read from the same response.
                            if (radioOff2G == 0) {
                                icon2gEnabled.setImageResource(R.drawable.wireless_on)
                            } else {
                                icon2gEnabled.setImageResource(R.drawable.wireless_off)
                            }
                            currentWirelessName1.text = jsonObj.getString(
                                    (router as WifiRouter).strWifiKeySsid)
                        }
                    } catch (e: ClassCastException) {
                        debugMsg("getWirelessName2G() failed, ClassCastException: $commandResult")
                    } catch (e: JSONException) {
                        debugMsg("getWirelessName2G() failed, JSONException: $commandResult")
                    }
                    getWirelessName5G() // keep loading
                }
                override fun onFailure(commandResult: Router.CommandResult) {
                    // Failure handling matches getConnectionType: a lost network stops silently,
                    // 302 goes to login and skips the 5G step, and other errors still let the 5G
                    // step run.
                    if (commandResult.errorCode == Router.ERR_NETWORK_LOSS) return
                    var proceed = true
                    try {
                        val jsonObj = commandResult.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                        if (jsonObj.getInt(router.strCommonResult) == 302) {
                            proceed = false
                            goToLoginPage()
                        } else {
                            debugMsg("getWirelessName2G() failed: $commandResult")
                        }
                    } catch (e: ClassCastException) {
                        debugMsg("getWirelessName2G() failed, ClassCastException: $commandResult")
                    } catch (e: JSONException) {
                        debugMsg("getWirelessName2G() failed, JSONException: $commandResult")
                    }
                    if (proceed) getWirelessName5G() // keep loading
                }
            })
        }
    }

    /**
     * Last step of the chain; nothing is started after it on success or failure. Like the 2G step,
     * it does nothing unless the router is a WifiRouter.
     */
    internal fun getWirelessName5G() {
        if (router is WifiRouter) {
            (router as WifiRouter).getWifiConfig(WifiRouter.RadioBand.BAND_5G, object : Router.AsyncCallback {
                override fun onSuccess(commandResult: Router.CommandResult) {
                    try {
                        val jsonObj = commandResult.httpResponse.body.data as JSONObject
                        val radioOff5G = jsonObj.getInt((router as WifiRouter).strWifiKeyRadioOff5G)
                        context?.let {
                            if (radioOff5G == 0) {
                                icon5gEnabled.setImageResource(R.drawable.wireless_on)
                            } else {
                                icon5gEnabled.setImageResource(R.drawable.wireless_off)
                            }
                            currentWirelessName2.text = jsonObj.getString((router as WifiRouter).strWifiKeySsid)
                        }
                    } catch (e: ClassCastException) {
                        debugMsg("getWirelessName5G() failed, ClassCastException: $commandResult")
                    } catch (e: JSONException) {
                        debugMsg("getWirelessName5G() failed, JSONException: $commandResult")
                    }
                }
                override fun onFailure(commandResult: Router.CommandResult) {
                    // A 302 result still sends the user to login, even though there is no later
                    // step to cancel.
                    if (commandResult.errorCode == Router.ERR_NETWORK_LOSS) return
                    try {
                        val jsonObj = commandResult.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")
                        if (jsonObj.getInt(router.strCommonResult) == 302) {
                            goToLoginPage()
                        } else {
                            debugMsg("getWirelessName5G() failed: $commandResult")
                        }
                    } catch (e: ClassCastException) {
                        debugMsg("getWirelessName5G() failed, ClassCastException: $commandResult")
                    } catch (e: JSONException) {
                        debugMsg("getWirelessName5G() failed, JSONException: $commandResult")
                    }
                }
            })
        }
    }

    /**
     * Only a RouterGroupFragment parent is asked to return to its root child. With any other
     * parent, or with none, the call does nothing.
     */
    internal fun goToLoginPage() {
        parentFragment?.let {
            if (it is RouterGroupFragment) {
                it.goRootChildFragment()
            }
        }
    }

    /**
     * The password is read once, when the button is tapped. onStart disables the button and shows
     * a waiting label, so the request cannot be sent twice while one is running. onStop closes the
     * dialog held in the field. Success reloads through getWanConnectionStatus, and failure opens
     * the login error dialog.
     */
    private fun login(passwordField: EditText, loginButton: Button) {
        val password = passwordField.text.toString()
        router.login("", password, object : Router.AsyncCallback {
            override fun onStart() {
                context?.let {
                    loginButton.isEnabled = false
                    loginButton.text = it.getString(R.string.ambermanager_loading_please_wait)
                }
            }
            override fun onStop() {
                dismissDialog()
            }
            override fun onSuccess(commandResult: Router.CommandResult) {
                getWanConnectionStatus()
            }
            override fun onFailure(commandResult: Router.CommandResult) {
                showLoginErrorDialog()
            }
        })
    }

    /**
     * Stores the new dialog in the field without dismissing an earlier one, so a caller must close
     * the old dialog first.
     */
    private fun showLoginDialog() {
        context?.let {
            dialog = Dialog(it).apply {
                setContentView(R.layout.login_router_dialog)
                val passwordField = findViewById<EditText>(R.id.login_password_field)
                val loginButton = findViewById<Button>(R.id.login)
                loginButton.setOnClickListener {
                    login(passwordField, loginButton)
                }
                setCancelable(true)
                show()
            }
        }
    }

    /**
     * Reuses the text-with-OK layout filled by showTextWithOkDialog. It then makes the cancel
     * button visible and relabels OK as retry; both buttons close this dialog through the field.
     */
    private fun showLoginErrorDialog() {
        context?.let {
            dialog = Dialog(it).apply {
                GeneralFunctionsVariables.showTextWithOkDialog(
                    this,
                    it.getString(R.string.ambermanager_dialogt_login_fail),
                    it.getString(R.string.ambermanager_all_try_again)
                )
                setCancelable(true)
                findViewById<TextView>(R.id.cancel).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        dismissDialog()
                    }
                }
                findViewById<TextView>(R.id.ok).apply {
                    text = it.getString(R.string.ambermanager_all_retry)
                    setOnClickListener {
                        // The dismiss must run before showLoginDialog, because that call replaces
                        // the field. In the other order, dismissDialog could no longer reach the
                        // error dialog, and it would stay open.
                        dismissDialog()
                        showLoginDialog()
                    }
                }
            }
        }
    }

    /**
     * Several steps call this with their own result, so whichever call comes last sets the icon
     * and text. The context check skips view updates once the fragment has detached.
     */
    internal fun showWanConnectionStatus(connectedToInternet: Boolean) {
        context?.let {
            if (connectedToInternet) {
                currentConnectionStatusIcon.setImageResource(R.drawable.router_connection)
                currentConnectionStatusText.text = it.getString(
                        R.string.ambermanager_routermain_internet_available)
            } else {
                currentConnectionStatusIcon.setImageResource(R.drawable.router_disconnect)
                currentConnectionStatusText.text = it.getString(
                        R.string.ambermanager_routermain_internet_unavailable)
            }
        }
    }

    /**
     * This dialog is kept in the field, so onHide or a later dismissDialog can close it.
     */
    private fun showWifiConnectionErrorDialog() {
        context?.let {
            dialog = Dialog(it).apply {
                GeneralFunctionsVariables.showTextWithOkDialog(
                    this,
                    "Amber Not Connected",
                    "Please make sure this device is connected to your Amber via WiFi."
                )
            }
        }
    }

    /**
     * Checks in the background whether the host and port can be reached within the given timeout.
     * AsyncTask runs onPostExecute on the main thread, so the callback may touch views.
     */
    private class NetworkCheckTask(val url: String, val port: Int, val timeout: Int, val callback: AsyncTaskResult<Boolean>)
        : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean? {
            return NetworkRequestFunctions.isURLReachable(url, port, timeout)
        }
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            callback.onFinish(result)
        }
    }

    /**
     * Same pattern, but it takes only a URL and calls isUrlReachable. It is used when the router
     * firmware is older than the version that reports internet status itself.
     */
    private class CheckInternetViaNas(val url: String, val callback: AsyncTaskResult<Boolean>)
        : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean? {
            return NetworkRequestFunctions.isUrlReachable(url)
        }
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            callback.onFinish(result)
        }
    }

    /**
     * A single-method callback through which both background tasks hand their Boolean result to
     * the code that started them.
     */
    private interface AsyncTaskResult<T> {
        fun onFinish(result: T)
    }
}
