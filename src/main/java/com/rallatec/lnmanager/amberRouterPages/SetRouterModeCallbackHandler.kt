/*
 * Handles the outcome of an asynchronous router mode change started from SetRouterModeFragment.
 * onStart opens a loading dialog and stores it in the shared dialog field, and onStop dismisses
 * whatever dialog that field holds at that moment. The success and failure paths reuse the same
 * field for their own result dialogs. On success, a switch that involves bridge mode shows a
 * reboot notice that leads back to the router list, and any other switch shows an OK dialog that
 * closes the page or opens the login page. On failure, the result code in the router's JSON reply
 * selects the message.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.debugMsg
import org.json.JSONException
import org.json.JSONObject

class SetRouterModeCallbackHandler(private val fragment : SetRouterModeFragment) : Router.AsyncCallback {
    private lateinit var dialog: Dialog
    override fun onStart() {
        dialog = Dialog(fragment.requireContext())
        GeneralFunctionsVariables.showLoadingWaitDialog(dialog,fragment.getString(R.string.ambermanager_all_router_setting_process_setting))
    }

    override fun onStop() {
        GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
    }

    override fun onSuccess(result: Router.CommandResult) {
        val context = fragment.context
        context?.run {
            // The bridge path is taken when either side is BRIDGE, so both entering and leaving
            // bridge mode end on the router list page.
            if (((fragment.currentMode == SetRouterModeFragment.Mode.BRIDGE) || (fragment.desireMode == SetRouterModeFragment.Mode.BRIDGE))) {
                debugMsg("switch mode from " + fragment.currentMode + " to " + fragment.desireMode)
                fragment.showAlertDialog (fragment.getString(R.string.ambermanager_all_wan_reboot_title),fragment.getString(R.string.ambermanager_all_router_setting_bridge_process),
                    View.OnClickListener {
                        gotoFinderPage()
                    })
            } else {
                // The field now holds the result dialog, replacing the loading dialog.
                dialog = Dialog(context)
                GeneralFunctionsVariables.showTextWithOkDialog(dialog,fragment.getString(R.string.ambermanager_wan_setup_done_more_information), "")
                val ok = dialog.findViewById<TextView>(R.id.ok)
                ok.setOnClickListener(View.OnClickListener {
                    dialog.dismiss()
                    // in wizard mode from the advanced settings go to the login page, otherwise close the page
                    if (fragment.insideAdvancedSettings || fragment.fromAdvancedSettings) {
                        // Only wizard mode reached through the advanced settings goes to login.
                        // Every other case reports RESULT_OK and finishes the activity.
                        if (fragment.wizardMode) {
                            fragment.goToLoginPage()
                        } else {
                            fragment.requireActivity().setResult(Activity.RESULT_OK)
                            fragment.requireActivity().finish()
                        }
                    } else  {
                        fragment.requireActivity().setResult(Activity.RESULT_OK)
                        fragment.requireActivity().finish()
                    }
                })
            }
        }
    }

    override fun onFailure(result: Router.CommandResult) {
        debugMsg("set WAN mode failed: " + result)

        // A lost network connection returns without showing any dialog.
        if (result.errorCode == Router.ERR_NETWORK_LOSS)
            return

        try {
            // A missing or non-JSON body throws ClassCastException, and a missing result key makes
            // getInt throw JSONException. Both are caught below and only logged, so the user sees
            // no message.
            val errorCode = (result.httpResponse.body.data as? JSONObject ?: throw ClassCastException("no JSON body")).getInt(fragment.router.strCommonResult)
            when (errorCode) {
                0 -> fragment.showAlertDialog (
                    fragment.getString(R.string.ambermanager_all_connect_internet_fail), ""
                )
                // 302 opens the login page when the fragment was reached from the advanced
                // settings. Otherwise it shows the generic apply failure alert.
                302 -> {
                    if (fragment.fromAdvancedSettings)
                        fragment.goToLoginPage()
                    else
                        fragment.showAlertDialog (fragment.getString(R.string.ambermanager_all_apply_fail), "")
                }
                else -> {
                    // Any other code shows the failure dialog, but only while the fragment still
                    // has a context.
                    fragment.context?.let {
                        dialog = Dialog(it)
                        GeneralFunctionsVariables.showTextWithOkDialog(dialog,fragment.getString(R.string.ambermanager_all_apply_fail), "")
                    }
                }
            }
        } catch (e: ClassCastException) {
            debugMsg("set WAN mode failed (ClassCastException): " + result)
        } catch (e: JSONException) {
            debugMsg("set WAN mode failed (JSONException): " + result)
        }
    }

    private fun gotoFinderPage() {
        val intent = Intent()
        intent.setClass(fragment.requireActivity(), AmberListActivity::class.java)
        // CLEAR_TOP removes the activities above an existing AmberListActivity in the task, so the
        // user returns to that list.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
        fragment.requireActivity().startActivity(intent)
    }

}
