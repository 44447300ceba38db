/*
 * Shows the device's user accounts in a list, lets the user add or delete accounts, and lets the
 * user change the cloud administrator pairing. The list comes from the shared companion list
 * userDataList, which GetUserListAsyncTask clears on the UI thread, refills in the background by
 * merging the local user list with the server's invitation list, and then hands to the adapter.
 * Adding a user, changing the pairing or deleting a user each ends by starting a fresh load,
 * either through onActivityResult or through DeleteUserAsyncTask. Destroying the activity clears
 * the shared list.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.CustomActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.Reference
import com.rallatec.lnmanager.advancedUtilities.UserListAdapter
import com.rallatec.lnmanager.advancedUtilities.UserOptionSlideView
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import com.rallatec.lnmanager.initialUtilities.UnbindCloudAdminInterface
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Also listens for choices made in the UserOptionSlideView sheet that showUserOptions opens; only
 * ADMIN_CHANGE_PAIRING is acted on in onItemSelected.
 */
class UserActivity : CustomActivity(), UserOptionSlideView.OnItemSelectedListener {

    companion object {
        /**
         * A single list in the companion, so it outlives each activity instance; the adapter, both
         * loading steps and onDestroy all work on this same object.
         */
        val userDataList = ArrayList<UserData>()
        /**
         * Request code for CloudBehaviorActivity; on return it leads to a list reload in
         * onActivityResult.
         */
        const val TO_UPDATE_ADMIN_CLOUD_ASSOCIATION = 0
        /**
         * Request code for AddUserActivity; on return it also leads to a list reload.
         */
        const val TO_UPDATE_USER_CHANGE = 4333
    }

    private lateinit var userList: ListView
    // Holds the unbind callback, which the task reaches only through a WeakReference
    private var unbindCallback: UnbindCloudAdminInterface? = null

    /**
     * Binds the adapter to the shared list first, then starts the first load, which shows a wait
     * dialog while it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.advanced_user_page)

        userList = findViewById(R.id.custom_listview)
        userList.adapter = UserListAdapter(this, R.layout.amber_user_element, userDataList)

        val nativeArrowBack = findViewById<ImageView>(R.id.native_arrow_back)
        setNativeArrowBackBehavior(nativeArrowBack)

        val addUserBtn = findViewById<FloatingActionButton>(R.id.fab)
        setAddUserFabBehavior(addUserBtn)

        // The task keeps only a weak reference to the activity, so it can notice when the activity
        // has been collected and skip its network and parsing work.
        val weakContext = WeakReference<Context>(this)
        val listAdapter = userList.adapter as UserListAdapter
        val showDialog = true
        val worker = GetUserListAsyncTask(weakContext, listAdapter, showDialog)
        // Each load runs on a new cached thread pool, so two loads started close together can run
        // at the same time on the one shared list.
        worker.executeOnExecutor(Executors.newCachedThreadPool())
    }

    private fun setNativeArrowBackBehavior(nativeArrowBack: ImageView) {
        nativeArrowBack.setOnClickListener {
            this@UserActivity.finish()
        }
    }

    /**
     * The result code is not checked, so backing out of either child activity still reloads the
     * list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_UPDATE_ADMIN_CLOUD_ASSOCIATION
            || requestCode == TO_UPDATE_USER_CHANGE
        ) {
            refreshUserList()
        }
    }

    /**
     * Opens AddUserActivity with TO_UPDATE_USER_CHANGE so that the list reloads on return.
     */
    private fun setAddUserFabBehavior(fab: FloatingActionButton) {
        fab.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, AddUserActivity::class.java)
            startActivityForResult(intent, TO_UPDATE_USER_CHANGE)
        }
    }

    /**
     * Loads the user list in three steps: onPreExecute empties userDataList on the UI thread,
     * doInBackground fills it, and onPostExecute pushes it to listAdapter and closes the optional
     * wait dialog.
     */
    class GetUserListAsyncTask(
        private val weakContext: WeakReference<Context>,
        private val listAdapter: UserListAdapter,
        private val showWaitDialog: Boolean
    ) :
        AsyncTask<Void, Void, Boolean>() {
        private lateinit var dialog: Dialog

        /**
         * The list is cleared before the background work begins, so entries from an earlier load
         * never mix with the new ones.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            userDataList.clear()
            if (showWaitDialog) {
                val context = weakContext.get()
                if (context != null) {
                    dialog = Dialog(context)
                    GeneralFunctionsVariables.showLoadingWaitDialog(
                        dialog,
                        context.getString(R.string.ambermanager_loading_please_wait)
                    )
                }
            }
        }

        /**
         * Fetches the local user list and the server's invitation list as JSON strings, then
         * merges them. It returns true in every case, so onPostExecute never tells success from
         * failure. If the activity is gone, the list simply stays empty.
         */
        override fun doInBackground(vararg p0: Void): Boolean {
            val userList = AdvancedSettingsActivity.getUserDetail()
            val userAssociationList = getUserAssociationList()

            if (weakContext.get() != null) {
                try {
                    val jsonArrayUserList = JSONArray(userList)
                    val jsonArrayUserAssociationList = JSONArray(userAssociationList)
                    // Reference acts as an out-parameter that the CloudAddress calls fill. A null
                    // result falls back to an empty admin name or to false.
                    var cloudAdmin = Reference<String?>()
                    CloudRelateFunctionsAndVariables.CloudAddress.getCloudAdmin(cloudAdmin)
                    val adminName = cloudAdmin.data ?: ""

                    var isAssociated = Reference<Boolean?>()
                    CloudRelateFunctionsAndVariables.CloudAddress.isCloudAssociated(isAssociated)
                    val cloudIsAssociated = isAssociated.data ?: false
                    createUserList(
                        jsonArrayUserList,
                        jsonArrayUserAssociationList,
                        adminName,
                        cloudIsAssociated
                    )
                } catch (e: JSONException) {
                    // A JSON error leaves whatever users were already added before the error in
                    // the list, and the task still finishes normally.
                    debugMsg("json exception in GetUserListAsyncTask")
                }

            }
            return true
        }

        /**
         * Runs on the UI thread, so updating the adapter here is allowed.
         */
        override fun onPostExecute(aBoolean: Boolean) {
            super.onPostExecute(aBoolean)
            listAdapter.setData(userDataList)
            listAdapter.notifyDataSetChanged()
            if (showWaitDialog) {

                GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            }
        }

        /**
         * - create the user list combining data from (1)amber user system and (2)invitation list from server
         * - administrator should be always the 1st user in user list
         */
        private fun createUserList(
            jsonArrayUserList: JSONArray,
            jsonArrayUserAssociationList: JSONArray,
            cloudAdmin: String,
            cloudAssociated: Boolean
        ) {
            // Runs on the background thread. Each local account is placed in exactly one case: it
            // has an association or invitation entry on the server, it is the unassociated
            // administrator, or it is not invited.
            val context = weakContext.get()
            if (context != null) {
                for (i in 0 until jsonArrayUserList.length()) {

                    // Each element of the local list must have a "name" string. Otherwise
                    // getString throws a JSONException, which doInBackground catches and which
                    // stops the loop.
                    val localAccount = jsonArrayUserList.getJSONObject(i).getString("name")
                    val userObject = getUserObject(localAccount, jsonArrayUserAssociationList)
                    // The administrator is found by comparing the account name with the
                    // const_default_account string resource.
                    val isAdministrator =
                        localAccount == context.getString(R.string.const_default_account)
                    // A user with a server entry that has no "info", who is not the administrator
                    // in the unassociated-admin case, ends in the same NOT_INVITED branch as a
                    // user with no server entry.
                    if (userObject != null) {
                        when {
                            // server has association or invitation info for the user
                            userObject.has("info") -> {
                                val userInfo = userObject.getJSONObject("info")
                                val status = userInfo.getString("type")
                                // Only "assoc" and "pre_assoc" are handled. Any other type value
                                // adds no entry, so that account is missing from the list.
                                when (status) {
                                    "assoc" -> {
                                        val cloudId = userInfo.getString("cloud_id")
                                        addUserIntoUserList(
                                            UserData(
                                                localAccount,
                                                cloudId,
                                                "",
                                                UserType.ASSOOCIATED,
                                                isAdministrator
                                            )
                                            , isAdministrator
                                        )
                                    }
                                    "pre_assoc" -> {
                                        // An expired invitation shows a fixed expired label and
                                        // the invited cloud account.
                                        val user = if (userInfo.getBoolean("expired")) {
                                            UserData(
                                                localAccount,
                                                userInfo.getString("cloud_account"),
                                                context.getString(R.string.ambermanager_userlist_prepair_expired),
                                                UserType.INVITATION_EXPIRED,
                                                isAdministrator
                                            )
                                        } else {
                                            // Keeps the part before the last 'T' of an ISO
                                            // timestamp, so "YYYY-MM-DDThh:mm:ss" gives
                                            // "YYYY-MM-DD". A value with no 'T' is kept whole. The
                                            // result replaces the "%date" marker in the invited
                                            // label.
                                            val expiredDate =
                                                userInfo.getString("expired_date_iso").substringBeforeLast('T')
                                            UserData(
                                                localAccount,
                                                userInfo.getString("cloud_account"),
                                                context.getString(R.string.ambermanager_userlist_prepair_invited)
                                                    .replace("%date", expiredDate),
                                                UserType.INVITED,
                                                isAdministrator
                                            )
                                        }
                                        addUserIntoUserList(user, isAdministrator)
                                    }
                                }
                            }
                            // The administrator has a known cloud admin name but the device is not
                            // associated, so the entry shows that name as NOT_ASSOCIATED.
                            isAdministrator &&
                                    !cloudAdmin.isNullOrEmpty() &&
                                    !cloudAssociated -> {
                                addUserIntoUserList(
                                    UserData(
                                        localAccount,
                                        cloudAdmin,
                                        "",
                                        UserType.NOT_ASSOCIATED,
                                        isAdministrator
                                    )
                                    , isAdministrator
                                )
                            }
                            else -> {
                                addUserIntoUserList(
                                    UserData(
                                        localAccount,
                                        "",
                                        context.getString(R.string.ambermanager_userlist_prepair_nopaired),
                                        UserType.NOT_INVITED,
                                        isAdministrator
                                    )
                                    , isAdministrator
                                )
                            }
                        }
                    } else {
                        // No server entry matches this local account, so it is shown as not
                        // invited.
                        addUserIntoUserList(
                            UserData(
                                localAccount,
                                "",
                                context.getString(R.string.ambermanager_userlist_prepair_nopaired),
                                UserType.NOT_INVITED,
                                isAdministrator
                            )
                            , isAdministrator
                        )
                    }
                }
            }
        }

        /**
         * to make sure the administrator will be always 1st user in user list
         */
        private fun addUserIntoUserList(userdata: UserData, isAdministrator: Boolean) {
            // The administrator is inserted at index 0, so [bob, carol] becomes [admin, bob,
            // carol] whatever the loop order. If two accounts were both marked administrator, the
            // one added later would end up first.
            if (isAdministrator)
                userDataList.add(0, userdata)
            else
                userDataList.add(userdata)
        }

        /**
         * A linear search that returns the first server entry whose "local_account" equals
         * localName, or null if there is none. An entry without "local_account" throws a
         * JSONException up to doInBackground.
         */
        private fun getUserObject(localName: String, userAssociationArray: JSONArray): JSONObject? {
            for (i in 0 until userAssociationArray.length()) {
                val userObject = userAssociationArray[i] as JSONObject
                if (userObject.getString("local_account") == localName) {
                    return userObject
                }
            }
            return null
        }

        /**
         * POSTs {"list_type":"all"} to the invite-list endpoint on the connected device's IP and
         * port 80, with an authorization header object. It returns the success data, or "" if the
         * activity is gone or parsing fails. An empty string then makes JSONArray throw in
         * doInBackground, so the list stays empty.
         */
        private fun getUserAssociationList(): String {
            val context = weakContext.get()
            val requestData = JSONObject()
            if (context != null) {
                requestData.put("list_type", "all")
                val requestUrl = NetworkRequestFunctions.buildRequestUrl(
                    "http://",
                    GeneralFunctionsVariables.connectedAmberIp,
                    "80",
                    "/api/nasfs/list_invite"
                )
                val response = NetworkRequestFunctions.sendRequest(
                    requestUrl,
                    requestData,
                    "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    ),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                var data = ""
                try {
                    data = NetworkRequestFunctions.getSuccessResponseData(response, weakContext)
                    return data
                } catch (e: JSONException) {
                    debugMsg("json exception in list_invite in UserActivity")
                }

                return data
            }
            return ""
        }
    }

    /**
     * Starts a new load the same way onCreate does, including the wait dialog. The delete task and
     * onActivityResult both call this.
     */
    fun refreshUserList() {
        val weakContext = WeakReference<Context>(this)
        val listAdapter = userList.adapter as UserListAdapter
        val showDialog = true
        val worker = GetUserListAsyncTask(weakContext, listAdapter, showDialog)
        worker.executeOnExecutor(Executors.newCachedThreadPool())
    }

    /**
     * Passes the chosen UserData as a Serializable under "KEY_UserData". The sheet's choice comes
     * back through onItemSelected.
     */
    fun showUserOptions(userData: UserData) {
        val userOptionView = UserOptionSlideView()
        val bundle = Bundle()
        bundle.putSerializable("KEY_UserData", userData)
        userOptionView.arguments = bundle
        userOptionView.show(supportFragmentManager, "userOption")
    }

    /**
     * Asks for confirmation before deleting. Only the OK button starts DeleteUserAsyncTask with
     * the given userName.
     */
    fun showDeleteDialog(userName: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.text_with_cancel_ok_dialog)
        dialog.findViewById<TextView>(R.id.title).text =
            getString(R.string.ambermanager_userlist_warn_delete_user_title)

        dialog.findViewById<TextView>(R.id.description).text =
            getString(R.string.ambermanager_userlist_warn_delete_user_content)

        dialog.findViewById<TextView>(R.id.cancel).apply {
            this.setTextColor(resources.getColor(R.color.all_blue, null))
            this.setOnClickListener {
                dialog.dismiss()
            }
        }

        dialog.findViewById<TextView>(R.id.ok).apply {
            this.text = getString(R.string.ambermanager_all_delete)
            this.setTextColor(resources.getColor(R.color.all_red, null))
            this.setOnClickListener {

                // The confirmation dialog closes right after the task starts. The task then shows
                // its own wait dialog.
                DeleteUserAsyncTask(WeakReference(this@UserActivity), userName).apply {
                    executeOnExecutor(Executors.newCachedThreadPool())
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Sends the delete request for userName in the background. On success it reloads the list
     * through the activity; on failure it shows an alert.
     */
    private class DeleteUserAsyncTask(
        private val weakContext: WeakReference<Context>,
        private val userName: String
    ) :
        AsyncTask<Void, Void, Boolean>() {
        private lateinit var dialog: Dialog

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
         * POSTs {"username": userName} to the delete endpoint. The result is whatever
         * isResponseValid decides for the response, or false if the activity has been collected.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            var response = ""
            val context = weakContext.get()
            val requestData = JSONObject()
            if (context != null) {
                requestData.put("username", userName)
                val requestUrl = NetworkRequestFunctions.buildRequestUrl(
                    "http://",
                    GeneralFunctionsVariables.connectedAmberIp,
                    "80",
                    "/api/user/del_user"
                )
                response = NetworkRequestFunctions.sendRequest(
                    requestUrl,
                    requestData,
                    "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    )
                    , NetworkRequestFunctions.DEFAULT_TIMEOUT
                )

                debugMsg(response)

                return NetworkRequestFunctions.isResponseValid(response, weakContext)
            }
            return false
        }

        /**
         * The wait dialog is closed before the follow-up step, so on success the reload can show
         * its own dialog without the two overlapping.
         */
        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            if (success) {
                // A success reload starts a new GetUserListAsyncTask, which clears and refills the
                // shared list.
                weakContext.get().run {
                    (this as UserActivity).refreshUserList()
                }
            } else {
                // The is-check makes the error alert appear only while a UserActivity is still
                // reachable.
                weakContext.get().run {
                    if (this is UserActivity) {
                        showAlertDialog(
                            getString(R.string.ambermanager_all_error_title),
                            getString(R.string.ambermanager_userlist_delete_failed)
                        )
                    }
                }
            }
        }

    }

    /**
     * userDataList lives in the companion, so it is cleared here. Otherwise the next instance's
     * adapter would briefly show old users.
     */
    override fun onDestroy() {
        super.onDestroy()
        userDataList.clear()
    }

    override fun onItemSelected(selectedItem: UserOptionSlideView.Item) {
        when (selectedItem) {
            UserOptionSlideView.Item.ADMIN_CHANGE_PAIRING -> {
                // With no cloud admin recorded, the pairing screen opens straight away. Otherwise
                // the current admin must first be unbound through the change dialog, whose result
                // arrives in UnbindCloudAdminClass.onDone.
                if (AdvancedSettingsActivity.AmberCloudAdmin.isEmpty()) {
                    startCloudBehaviorActivityForResult(null, null)
                } else {
                    val dDialog = Dialog(this)
                    dDialog.setContentView(R.layout.change_cloud_admin_dialog)
                    CloudRelateFunctionsAndVariables.CloudAddress.showChangeCloudAdminDialog(
                        WeakReference(dDialog),
                        WeakReference(UnbindCloudAdminClass(dDialog).also { unbindCallback = it })
                    )
                }
            }
        }
    }

    /**
     * Inner, so it can call the activity's showAlertDialog and
     * startCloudBehaviorActivityForResult. The dialog it holds is dismissed only on success.
     */
    private inner class UnbindCloudAdminClass(
        private val dialog: Dialog
    ) : UnbindCloudAdminInterface {

        override fun onDone(result: UnbindCloudAdminInterface.ResultCode) {
            when (result) {
                UnbindCloudAdminInterface.ResultCode.SUCCESS -> {
                    dialog.dismiss()
                    // After a successful unbind, the pairing screen opens without old credentials,
                    // the same as when no admin exists.
                    startCloudBehaviorActivityForResult(null, null)
                }
                UnbindCloudAdminInterface.ResultCode.ERROR_UNBIND_WRONG_PASSWORD -> {

                    // A wrong password leaves the change dialog open so the user can try again.
                    showAlertDialog(
                        getString(R.string.ambermanager_all_password_wrong),
                        getString(R.string.ambermanager_all_try_again)
                    )
                }
                else -> {

                    showAlertDialog(
                        getString(R.string.ambermanager_all_error_title),
                        getString(R.string.ambermanager_all_try_again)
                    )
                }
            }
        }
    }

    /**
     * Both extras go under keys that contain spaces; with the null arguments used here they carry
     * null values. Request code TO_UPDATE_ADMIN_CLOUD_ASSOCIATION makes the list reload when
     * CloudBehaviorActivity returns.
     */
    private fun startCloudBehaviorActivityForResult(oldAccount: String?, oldPassword: String?) {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("Old Cloud Account", oldAccount)
        bundle.putString("Old Cloud Account Password", oldPassword)
        intent.putExtras(bundle)
        intent.setClass(this@UserActivity, CloudBehaviorActivity::class.java)
        startActivityForResult(intent, TO_UPDATE_ADMIN_CLOUD_ASSOCIATION)
    }
}
