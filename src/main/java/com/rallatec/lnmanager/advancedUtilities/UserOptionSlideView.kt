/*
 * A bottom sheet of actions for one user, built from a serialized UserData passed under
 * "KEY_UserData". onCreate copies that data into fields, and onCreateView wires the
 * change-password and cancel rows plus either the admin block or the common block, depending on
 * the admin flag. The admin action is reported to the host through OnItemSelectedListener, while
 * delete actions call UserActivity directly. Deleting an invite runs DeleteInviteAsyncTask, which
 * posts to the connected device behind a loading dialog and reports back through
 * DeleteInviteClass, which either refreshes the list or shows an error alert.
 */
package com.rallatec.lnmanager.advancedUtilities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedPages.AddUserActivity
import com.rallatec.lnmanager.advancedPages.ChangePasswordActivity
import com.rallatec.lnmanager.advancedPages.UserActivity
import com.rallatec.lnmanager.advancedPages.UserData
import com.rallatec.lnmanager.advancedPages.UserType
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class UserOptionSlideView : BottomSheetDialogFragment() {

    /**
     * Stays null when the host does not implement the interface; the admin row then only dismisses
     * the sheet.
     */
    private var itemSelectedListener: OnItemSelectedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity is the context passed here, so the activity itself becomes the
        // listener.
        itemSelectedListener = if (context is OnItemSelectedListener) {
            context
        } else {
            debugMsg("Activity must implement OnItemSelectedListener to receive selection callback")
            null
        }
    }

    private var isAdministrator: Boolean = false
    /**
     * These lateinit fields are assigned only when arguments exist; the sheet must be created with
     * "KEY_UserData", because userType is read while the view is built and userName is read in the
     * click handlers.
     */
    private lateinit var userName: String
    private lateinit var userType: UserType
    private lateinit var cloudAccount: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            // The cast requires the argument to be a UserData; any other stored type throws a
            // ClassCastException.
            val mUserData = arguments!!.getSerializable("KEY_UserData") as UserData
            userName = mUserData.username
            isAdministrator = mUserData.isAdministrator
            userType = mUserData.userType
            cloudAccount = mUserData.cloudAccount
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.user_option_slide_view, container, false)
        // The target screen receives the user's name under the key "name", and the sheet closes
        // once it is launched.
        rootView.findViewById<RelativeLayout>(R.id.change_password_block).setOnClickListener {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putString("name", userName)
            intent.putExtras(bundle)
            intent.setClass(requireContext(), ChangePasswordActivity::class.java)
            requireContext().startActivity(intent)
            dismiss()
        }
        showUserOptions(rootView)
        rootView.findViewById<RelativeLayout>(R.id.cancel_block).setOnClickListener {
            dismiss()
        }

        return rootView
    }

    private fun showUserOptions(rootView: View) {

        // Only one of the two blocks is made visible and wired, so an admin sees only the pairing
        // option, and others see only the delete and invite options.
        if (isAdministrator) {
            val adminUserBlock = rootView.findViewById<LinearLayout>(R.id.admin_user_block)
            adminUserBlock.visibility = View.VISIBLE
            setAdminUserBlock(adminUserBlock)
        } else {
            val commonUserBlock = rootView.findViewById<LinearLayout>(R.id.common_user_block)
            commonUserBlock.visibility = View.VISIBLE
            setCommonUserBlock(commonUserBlock)
        }
    }

    private fun setAdminUserBlock(adminUserBlock: LinearLayout) {

        adminUserBlock.findViewById<RelativeLayout>(R.id.change_cloud_admin_block)
                .setOnClickListener {
                    // The sheet dismisses whether or not a listener exists.
                    itemSelectedListener?.onItemSelected(Item.ADMIN_CHANGE_PAIRING)
                    dismiss()
                }
    }

    private fun setCommonUserBlock(commonUserBlock: LinearLayout) {

        commonUserBlock.findViewById<RelativeLayout>(R.id.delete_this_user_block)
                .setOnClickListener {
                    (activity as UserActivity).showDeleteDialog(userName)
                    dismiss()
                }

        // Only NOT_INVITED and INVITED users get an extra row; any other type shows just the
        // delete option.
        if (userType == UserType.NOT_INVITED) {
            val pre_invite = commonUserBlock.findViewById<RelativeLayout>(R.id.invite_user)
            pre_invite.visibility = View.VISIBLE
            pre_invite.setOnClickListener {
                val intent = Intent()
                val bundle = Bundle()
                // Tells AddUserActivity to do only the pre-association step for this existing
                // local account name.
                bundle.putBoolean("Invite User Doing Pre-association Only", true)
                bundle.putString("Add User Local Account Name", userName)
                intent.setClass(requireActivity(), AddUserActivity::class.java)
                intent.putExtras(bundle)
                // Started from the activity rather than the fragment, so the result with
                // TO_UPDATE_USER_CHANGE goes to the activity's onActivityResult.
                requireActivity().startActivityForResult(intent, UserActivity.TO_UPDATE_USER_CHANGE)
                dismiss()
            }
        } else if (userType == UserType.INVITED) {
            val delete_invite = commonUserBlock.findViewById<RelativeLayout>(R.id.delete_invite)
            delete_invite.visibility = View.VISIBLE
            delete_invite.setOnClickListener {

                // The final request body is
                // {"items":[{"local_account":name,"cloud_account":account}]}, with the "items"
                // wrapper added in doInBackground.
                val dataArray = JSONArray()
                val inviteJson = JSONObject()
                inviteJson.put("local_account", userName)
                inviteJson.put("cloud_account", cloudAccount)
                dataArray.put(inviteJson)
                // The sheet is not dismissed here; it stays open until DeleteInviteClass gets the
                // result. Each click creates a new cached thread pool to run the task.
                DeleteInviteAsyncTask(
                        WeakReference(requireContext()),
                        dataArray,
                        DeleteInviteClass()).executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    /**
     * Inner so the callback can reach the fragment's activity and dismiss(); it runs on the main
     * thread from onPostExecute.
     */
    private inner class DeleteInviteClass : DeleteInviteInterface {

        override fun onFinish(success: Boolean) {
            // If the fragment has detached or its host is not UserActivity, the result is dropped
            // without feedback.
            when (val activity: FragmentActivity? = activity) {
                is UserActivity -> {
                    if (success) {
                        activity.refreshUserList()
                        dismiss()
                    } else {
                        activity.showAlertDialog(requireContext().getString(
                                R.string.ambermanager_all_error_title), requireContext()
                                .getString(
                                        R.string.ambermanager_delete_invite_error))
                    }

                }
            }
        }

    }

    /**
     * A nested class that is not inner, holding only a weak reference to the context, so the
     * background work does not keep the screen alive.
     */
    private class DeleteInviteAsyncTask internal constructor(context: WeakReference<Context?>,
                                                             dataArray: JSONArray,
                                                             deleteInviteCallback: DeleteInviteInterface
    ) :
            AsyncTask<Void?, Void?, Boolean?>() {

        private val dataArray: JSONArray
        private val deleteInviteCallback: DeleteInviteInterface
        /**
         * Assigned only when the context is still available in onPreExecute.
         */
        private lateinit var dialog: Dialog
        private val weakContext: WeakReference<Context?>

        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                dialog = Dialog(context)
                GeneralFunctionsVariables.showLoadingWaitDialog(
                        dialog,
                        context.getString(R.string.ambermanager_loading_please_wait)
                )
            }
        }

        /**
         * Returns false without any network call when the context is already gone; otherwise the
         * result is whatever isResponseValid decides about the response.
         */
        override fun doInBackground(vararg voids: Void?): Boolean? {
            val context = weakContext.get()
            val postObject = JSONObject()
            return if (context != null) {
                postObject.put("items", dataArray)
                // Targets the currently connected device over plain HTTP on port 80.
                val url = NetworkRequestFunctions.buildRequestUrl(
                        "http://",
                        GeneralFunctionsVariables.connectedAmberIp,
                        "80",
                        "/api/nasfs/remove_invite"
                )
                val responseJson = NetworkRequestFunctions.sendRequest(
                        url,
                        postObject,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(
                                JSONObject(),
                                "authorization_code"
                        ),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                // The weak context is passed along so the validity check can use it if it is still
                // alive.
                NetworkRequestFunctions.isResponseValid(responseJson, weakContext)
            } else {
                false
            }
        }

        /**
         * Runs on the main thread; it closes the loading dialog before reporting the result.
         */
        override fun onPostExecute(isValidResult: Boolean?) {
            super.onPostExecute(isValidResult)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            // A null result counts as failure, because only an explicit true passes.
            deleteInviteCallback.onFinish(isValidResult == true)
        }

        /**
         * Copies the constructor arguments into the fields declared above; it runs before the task
         * can be executed.
         */
        init {
            this.weakContext = context
            this.dataArray = dataArray
            this.deleteInviteCallback = deleteInviteCallback
        }
    }


    /**
     * Implemented by the host activity to receive actions the sheet does not handle itself.
     */
    interface OnItemSelectedListener {
        fun onItemSelected(selectedItem: Item)
    }

    /**
     * Only the admin pairing action is sent through the listener; the other actions are handled
     * inside the sheet.
     */
    enum class Item {
        ADMIN_CHANGE_PAIRING
    }
}
