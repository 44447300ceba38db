/*
 * Shows the router's firmware version state and runs a firmware upgrade by calling the router
 * repeatedly. onCreate takes the router from RouterManager. onCreateView fills the screen from
 * companion values of Router (newVersionDetected, latestUpdate, routerCurrentVersion). Pressing
 * the upgrade button calls doRouterFirmwareUpgrade with a callback object that owns the loading
 * dialog. That object hands itself back to the same call after each success whose "result" code it
 * does not recognise. The known codes end the loop: each one closes the loading dialog and then
 * stays silent, shows an error, or offers a way back to AmberListActivity.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class FirmwareUpgradeFragment : CustomFragment() {
    private lateinit var iconBack: ImageView
    private lateinit var upToDateVersionLayout: LinearLayout
    private lateinit var updateNewVersionLayout: LinearLayout
    private lateinit var currentVersionBlockBottomDivider3: ImageView
    private lateinit var latestUpdateTimeLayout: RelativeLayout
    private lateinit var currentRouterVersion: TextView
    private lateinit var latestUpdateTime: TextView
    private lateinit var newRouterVersion: TextView
    private lateinit var updateNewFw: Button
    /**
     * Set in onCreate, which runs before onCreateView, so it is ready by the time the upgrade
     * button can be pressed.
     */
    lateinit var router: Router
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        router = RouterManager.getRouter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(
            R.layout.advanced_router_fw_upgrade,
            container, false
        )
        iconBack = v.findViewById(R.id.image_router_fw_upgrade_back_icon)
        // Finishes the hosting activity; if the fragment is not attached, getActivity() is null
        // and the click does nothing.
        iconBack.setOnClickListener(View.OnClickListener {
            getActivity()?.finish()
        })

        upToDateVersionLayout = v.findViewById(R.id.up_to_date_router_fw_ver)
        updateNewVersionLayout = v.findViewById(R.id.update_new_router_fw_ver)
        currentRouterVersion = v.findViewById(R.id.txt_current_router_ver)
        latestUpdateTimeLayout = v.findViewById(R.id.latest_update_time)
        latestUpdateTime = v.findViewById(R.id.txt_latest_update_time)
        newRouterVersion = v.findViewById(R.id.txt_new_router_fw_ver)
        updateNewFw = v.findViewById(R.id.router_upgrade)
        currentVersionBlockBottomDivider3 =
            v.findViewById(R.id.current_version_block_bottom_divider3)
        // Looks up the same view as updateNewFw and attaches the upgrade logic to it.
        setApplyButtonBehavior(v.findViewById(R.id.router_upgrade))
        // Exactly one of the two version blocks is visible: the update block when a newer firmware
        // was detected, otherwise the up-to-date block.
        if (Router.newVersionDetected) {
            upToDateVersionLayout.visibility = View.GONE
            updateNewVersionLayout.visibility = View.VISIBLE
            newRouterVersion.text = getString(R.string.ambermanager_storagemain_new_version)
            newRouterVersion.setTextColor(Color.parseColor("#F44336"))
            // The text set above keeps its space in the layout but is not drawn.
            newRouterVersion.visibility = View.INVISIBLE
        } else {
            upToDateVersionLayout.visibility = View.VISIBLE
            updateNewVersionLayout.visibility = View.GONE
        }
        // The raw update time is shown on two lines, with the date above the time.
        latestUpdateTime.text = divideDateAndTime(Router.latestUpdate)
        currentRouterVersion.text = Router.routerCurrentVersion

        return v
    }

    /**
     * Parses the text with the single-space pattern, then formats the same Date with a pattern
     * that puts a line break there. Only the leading date-time is parsed, and anything after it is
     * dropped. Text that cannot be parsed at all is returned unchanged.
     */
    private fun divideDateAndTime(time: String): String {
        return try {
            // Locale.US keeps the digits and separators fixed whatever the device locale is.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val date = sdf.parse(time)
            sdf.applyPattern("yyyy-MM-dd\nHH:mm:ss")
            sdf.format(date)
        } catch (e: ParseException) {
            time
        }
    }

    private fun setApplyButtonBehavior(
        applyButton: Button
    ) {
        // Each click builds a new handler with its own dialog and starts a new upgrade sequence.
        applyButton.setOnClickListener {
            val callbackHandler = object : Router.AsyncCallback {
                private lateinit var dialog: Dialog
                // Lets onSuccess pass this same handler, and so the same dialog field, to the next
                // upgrade call.
                private val callbackHandlerSelf = this
                override fun onStart() {
                    // The handler is reused across repeated calls, so this check keeps a single
                    // loading dialog instead of stacking a new one on each onStart.
                    if (!::dialog.isInitialized) {
                        dialog = Dialog(requireContext())
                        GeneralFunctionsVariables.showLoadingWaitDialog(
                            dialog,
                            getString(R.string.ambermanager_router_firmware_upgrading)
                        )
                    }
                }

                override fun onSuccess(result: Router.CommandResult) {
                    val httpResponse = result.httpResponse
                    val responseBody = httpResponse.body.rawString
                    // The body must be JSON with a "result" string; otherwise org.json throws
                    // JSONException here or at getString.
                    val jsonObject = JSONObject(responseBody)
                    when (jsonObject.getString("result")) {

                        "10001" -> {
                            // Code 10001 ends the sequence quietly, only closing the loading
                            // dialog.
                            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                            return
                        }

                        "10002" -> {
                            // Codes 10002, 10003 and 10006 all lead to the same download-failure
                            // message. The dialog field now holds the error dialog in place of the
                            // loading dialog.
                            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                            dialog = Dialog(requireContext())
                            GeneralFunctionsVariables.showTextWithOkDialog(
                                dialog,
                                requireContext().getString(R.string.ambermanager_all_error_title),
                                getString(R.string.ambermanager_router_firmware_download_fail),
                            )
                            return
                        }

                        "10003" -> {
                            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                            dialog = Dialog(requireContext())
                            GeneralFunctionsVariables.showTextWithOkDialog(
                                dialog,
                                requireContext().getString(R.string.ambermanager_all_error_title),
                                getString(R.string.ambermanager_router_firmware_download_fail),
                            )
                            return
                        }

                        "10006" -> {
                            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                            dialog = Dialog(requireContext())
                            GeneralFunctionsVariables.showTextWithOkDialog(
                                dialog,
                                requireContext().getString(R.string.ambermanager_all_error_title),
                                getString(R.string.ambermanager_router_firmware_download_fail),
                            )
                            return
                        }

                        "10009" -> {
                            // Code 10009 is the only code that reports an install failure rather
                            // than a download failure.
                            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                            dialog = Dialog(requireContext())
                            GeneralFunctionsVariables.showTextWithOkDialog(
                                dialog,
                                requireContext().getString(R.string.ambermanager_all_error_title),
                                getString(R.string.ambermanager_router_firmware_install_fail),
                            )
                            return
                        }

                        //Notifications for the completion of firmware upgrade.
                        "10010" -> {
                            // The completion dialog is kept in a local variable, and its OK button
                            // returns to the router list.
                            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                            val dialog2 = Dialog(requireContext())
                            GeneralFunctionsVariables.showTextWithOkDialog(
                                dialog2,
                                getString(R.string.ambermanager_all_information),
                                getString(R.string.ambermanager_router_firmware_setting_finish),
                                okListener = View.OnClickListener { gotoFinderPage() })
                            return
                        }

                        else -> {}
                    }
                    // Any code not matched above repeats the upgrade call with this handler, so
                    // the loop continues until a known code or a failure arrives.
                    router.doRouterFirmwareUpgrade(callbackHandlerSelf)

                }

                override fun onFailure(result: Router.CommandResult) {
                    // The loading dialog is closed on every failure before the error code is
                    // checked.
                    GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
                    // A lost network connection ends the sequence with no message.
                    if (result.errorCode == Router.ERR_NETWORK_LOSS) {
                        return
                    } else {
                        // Any other failure shows the same completion message as code 10010, with
                        // the same OK action.
                        val dialog2 = Dialog(requireContext())
                        GeneralFunctionsVariables.showTextWithOkDialog(
                            dialog2,
                            getString(R.string.ambermanager_all_information),
                            getString(R.string.ambermanager_router_firmware_setting_finish),
                            okListener = View.OnClickListener { gotoFinderPage() })
                    }
                }

                override fun onStop() {
                }

                // CLEAR_TOP removes the activities above an existing AmberListActivity instead of
                // stacking a new copy on top of this screen.
                private fun gotoFinderPage() {
                    val intent = Intent()
                    intent.setClass(requireActivity(), AmberListActivity::class.java)
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP // Bring AmberListActivity to top
                    requireActivity().startActivity(intent)
                }
            }
            // Starts the first round of the sequence; later rounds are started from onSuccess.
            router.doRouterFirmwareUpgrade(callbackHandler)
        }
    }

    companion object {
        const val EXTRA_ROUTER_LOGIN_REQUIRED =
            "com.rallatec.lnmanager.amberRouterPages.EXTRA_ROUTER_LOGIN_REQUIRED"
    }
}
