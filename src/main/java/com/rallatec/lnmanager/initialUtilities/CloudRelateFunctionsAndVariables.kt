/*
 * Runs the app's cloud-account flows against the connected device and the cloud server. These
 * flows cover reading account status, registering, binding or rebinding the cloud admin,
 * associating the device with a cloud account, unbinding, and fetching the cloud server host. The
 * companion object holds the shared cloudServerAddress, which GetCloudUrlAsyncTask fills and which
 * the status, register and forgot-password steps read, so the host must be fetched before those
 * run. The run...Inspect functions branch on an account status string and start the matching
 * AsyncTask, and SetCloudAdminAsyncTask chains into SetCloudAssociationAsyncTask on success. Each
 * task shows a loading dialog in onPreExecute, makes blocking HTTP requests in doInBackground, and
 * reports through a callback or alert dialog in onPostExecute, holding its context or owner only
 * weakly.
 */
package com.rallatec.lnmanager.initialUtilities

import android.app.Dialog
import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.Reference
import com.rallatec.lnmanager.debugErr
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.initialUtilities.UnbindCloudAdminInterface.ResultCode
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.HttpResponse

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts only as a namespace: it has no instance state of its own, and all shared state and helpers
 * live in the CloudAddress companion.
 */
class CloudRelateFunctionsAndVariables {

    /**
     * Tells AfterInterface.onFinishCloudBehavior which flow finished.
     * SendVerificationEmailAsyncTask reports REGISTER and SetCloudAssociationAsyncTask reports
     * LOGIN. runRegisterAgainInspect also ends in a REGISTER report, since it reuses
     * SendVerificationEmailAsyncTask.
     */
    enum class EnumTypeCheckingAccountStatus {
        LOGIN, REGISTER, REGISTER_AGAIN
    }

    enum class EnumCloudBehavior {
        INIT_CLOUD_CONNECTION, REBIND_CLOUD_CONNECTION
    }

    /**
     * A named companion, so the nested tasks call CloudAddress.getCloudAdmin and
     * CloudAddress.isCloudAssociated directly. Its property is process-wide state shared by every
     * task and dialog.
     */
    companion object CloudAddress {
        var cloudServerAddress = ""

        /**
         * Acts on the cloud account status for a sign-up attempt. An active or wrong-password
         * status means the account is registered already, so an error dialog is shown. A
         * not-active or non-existent status starts SendVerificationEmailAsyncTask with the same
         * account and password. Any other value shows the generic status error. The comparisons
         * read string resources, so a live context is needed.
         */
        fun runRegisterInspect(
            weakOwner: WeakReference<DialogOwner?>, userAccount: String,
            password: String, status: String, afterCallback: AfterInterface
        ) {
            // If the owner was collected or has no current context, nothing happens at all: no
            // dialog and no task.
            val owner = weakOwner.get()
            val currentContext = owner?.currentContext
            if (owner != null && currentContext != null) {
                // Wrong-password is grouped with active here because either status shows that the
                // account already exists, whatever password was typed.
                if (status == currentContext.getString(R.string.const_active_cloud_account_status) ||
                    status == currentContext.getString(R.string.const_pwd_error_cloud_account_status)
                ) {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_ac_existed)
                    owner.showAlertDialog(title, msg)
                } else if (status == currentContext.getString(R.string.const_not_active_cloud_account_status) ||
                    status == currentContext.getString(R.string.const_no_exist_cloud_account_status)
                ) {
                    // Runs on its own executor rather than AsyncTask's default serial one, so it
                    // does not queue behind other AsyncTasks in the app.
                    val task = SendVerificationEmailAsyncTask(weakOwner, userAccount, password, afterCallback)
                    task.executeOnExecutor(Executors.newCachedThreadPool())
                } else {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_status_error)
                    owner.showAlertDialog(title, msg)
                }
            }
        }

        /**
         * Only an active account goes on, by starting SetCloudAdminAsyncTask. That task binds when
         * both old credentials are null and rebinds otherwise. An unknown or inactive account, a
         * wrong password and any other status each map to their own error dialog. No request is
         * sent in any error branch.
         */
        fun runLoginInspect(
            weakOwner: WeakReference<DialogOwner?>,
            oldCloudAccount: String?,
            oldCloudAccountPassword: String?,
            newCloudAccount: String,
            newCloudAccountPassword: String,
            status: String,
            afterCallback: AfterInterface
        ) {
            val owner = weakOwner.get()
            val currentContext = owner?.currentContext
            if (owner != null && currentContext != null) {
                if (status == currentContext.getString(R.string.const_active_cloud_account_status)) {
                    val task = SetCloudAdminAsyncTask(
                        weakOwner, oldCloudAccount, oldCloudAccountPassword,
                        newCloudAccount, newCloudAccountPassword, afterCallback
                    )
                    task.executeOnExecutor(Executors.newCachedThreadPool())
                } else if (status == currentContext.getString(R.string.const_no_exist_cloud_account_status) ||
                    status == currentContext.getString(R.string.const_not_active_cloud_account_status)
                ) {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_account_notexisted)
                    owner.showAlertDialog(title, msg)
                } else if (status == currentContext.getString(R.string.const_pwd_error_cloud_account_status)) {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_pwd_err)
                    owner.showAlertDialog(title, msg)
                } else {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_status_error)
                    owner.showAlertDialog(title, msg)
                }
            }
        }

        /**
         * Takes the same branches as runRegisterInspect, but the verification task is given the
         * new account and password, and it reports REGISTER on success.
         */
        fun runRegisterAgainInspect(
            weakOwner: WeakReference<DialogOwner?>,
            oldCloudAccount: String?,
            oldCloudAccountPassword: String?,
            newCloudAccount: String,
            newCloudAccountPassword: String,
            status: String,
            afterCallback: AfterInterface
        ) {
            val owner = weakOwner.get()
            val currentContext = owner?.currentContext
            if (owner != null && currentContext != null) {
                if (status == currentContext.getString(R.string.const_active_cloud_account_status) ||
                    status == currentContext.getString(R.string.const_pwd_error_cloud_account_status)
                ) {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_ac_existed)
                    owner.showAlertDialog(title, msg)
                } else if (status == currentContext.getString(R.string.const_no_exist_cloud_account_status) ||
                    status == currentContext.getString(R.string.const_not_active_cloud_account_status)
                ) {
                    val task = SendVerificationEmailAsyncTask(weakOwner, newCloudAccount, newCloudAccountPassword, afterCallback)
                    task.executeOnExecutor(Executors.newCachedThreadPool())
                } else {
                    val title = currentContext.getString(R.string.ambermanager_all_error_title)
                    val msg = currentContext.getString(R.string.ambermanager_dialogc_status_error)
                    owner.showAlertDialog(title, msg)
                }
            }
        }

        /**
         * Makes the whole TextView clickable and opens linkUrl through an ACTION_VIEW intent. The
         * context is read only at click time, so if it has been collected by then, the click does
         * nothing.
         */
        fun setTextLinkToUrl(text: TextView, linkUrl: String, weakContext: WeakReference<Context>) {
            text.setOnClickListener(View.OnClickListener { view: View? ->
                val urlLink = Uri.parse(linkUrl)
                val intent = Intent(Intent.ACTION_VIEW, urlLink)
                val context = weakContext.get()
                context?.startActivity(intent)
            })
        }

        /**
         * Wires up a dialog whose layout is already set: the forgot-password link, the password
         * visibility toggle, Cancel, and Next. Next starts SetUnbindCloudAdminAsyncTask with the
         * typed password, and that task reports to the weakly held UnbindCloudAdminInterface. The
         * layout must contain every id looked up here, because a listener is set on each view
         * found.
         */
        fun showChangeCloudAdminDialog(
            weakDialog: WeakReference<Dialog?>,
            unbindResultCallback: WeakReference<UnbindCloudAdminInterface?>
        ) {
            val dialog: Dialog? = weakDialog.get()
            // If the dialog was collected, nothing is wired or shown.
            if (dialog != null) {
                val passwordEt = dialog.findViewById<EditText>(R.id.password_editext)
                val context = dialog.context
                val weakContext = WeakReference(context)
                val forgotPw = dialog.findViewById<TextView>(R.id.forget_password)
                val spanStr = context.getString(R.string.ambermanager_all_forgot_password)
                GeneralFunctionsVariables.setGreenTextUnderlineTextView(forgotPw, spanStr, WeakReference(context))
                val forgetPwLink = dialog.findViewById<TextView>(R.id.forget_password)
                // The link is built once, when the dialog is set up, from the current
                // cloudServerAddress. A host fetched later is not picked up by this dialog.
                setTextLinkToUrl(forgetPwLink, "https://$cloudServerAddress/#ln/rpw", weakContext)
                val passwordShowBtnLayout = dialog.findViewById<RelativeLayout>(R.id.password_input_eye_block)
                val passwordShowIconBtn = dialog.findViewById<ImageView>(R.id.password_input_eye)
                val inputEyeClickListener =
                    GeneralFunctionsVariables.Companion.InputEyeClickListener(passwordShowIconBtn, passwordEt, null)
                // The eye listener gets the icon and the field, so tapping anywhere in the
                // surrounding layout toggles password visibility.
                passwordShowBtnLayout.setOnClickListener(inputEyeClickListener)
                GeneralFunctionsVariables.setTransformationMethod(false, passwordEt)
                val cancelBtn = dialog.findViewById<TextView>(R.id.cancel)
                // Cancel only dismisses the dialog and starts no request.
                cancelBtn.setOnClickListener { view: View? -> dialog.dismiss() }
                val nextBtn = dialog.findViewById<TextView>(R.id.next)
                nextBtn.setOnClickListener { view: View? ->
                    GeneralFunctionsVariables.clearEditTextBackground(context, passwordEt)
                    // With an empty password, Next does nothing except reset the field background;
                    // no task runs and no message is shown.
                    if (passwordEt.text.length > 0) {
                        val setUnbindTask = SetUnbindCloudAdminAsyncTask(
                            weakContext,
                            dialog.findViewById<TextView>(R.id.password_editext).text.toString(),
                            unbindResultCallback
                        )
                        setUnbindTask.executeOnExecutor(Executors.newCachedThreadPool())
                    }
                }
                // Not cancelable, so Back or an outside touch cannot close it. Next does not
                // dismiss it either, so it stays open while the unbind task runs, and its spinner
                // appears on top.
                dialog.setCancelable(false)
                dialog.show()
            }
        }

        /**
         * A blocking wrapper that pushes the admin name into LiveData. It uses setValue on the
         * main thread and postValue elsewhere, because setValue may only be called on the main
         * thread. On failure the LiveData keeps its old value and false is returned.
         */
        fun getCloudAdmin(result: MutableLiveData<String>): Boolean {
            val ref = Reference<String?>()
            val success = getCloudAdmin(ref)
            if (success) {
                val data = ref.data
                if (isMainThread) {
                    result.setValue(data)
                } else {
                    result.postValue(data)
                }
            }
            return success
        }

        /**
         * Asks the device for its bound cloud admin and waits for the reply. On a valid response
         * it stores the data string in result, with the device's "null" replaced by "", and
         * returns true. An empty string therefore means no admin is bound.
         */
        fun getCloudAdmin(result: Reference<String?>): Boolean {
            // This empty object is sent as the request body, while the object returned by
            // getJsonObjectWithAuth goes in as the separate fourth argument.
            val connectBody = JSONObject()
            val cloudAdminUrl =
                NetworkRequestFunctions.buildRequestUrl(
                    "http://", GeneralFunctionsVariables.connectedAmberIp, "80",
                    "/api/cloud/get_cloud_admin"
                )
            val requestBody = NetworkRequestFunctions.getJsonObjectWithAuth(
                JSONObject(),
                "authorization_code"
            )
            val cloudAdminResult = NetworkRequestFunctions.sendRequest(
                cloudAdminUrl, connectBody, "POST", requestBody,
                NetworkRequestFunctions.DEFAULT_TIMEOUT
            )
            if (NetworkRequestFunctions.isResponseValid(cloudAdminResult)) {
                var cloudAdminData =
                    NetworkRequestFunctions.getSuccessResponseData(cloudAdminResult)
                // The device answers "null" when no cloud admin is bound
                cloudAdminData = if (cloudAdminData == "null") "" else cloudAdminData
                result.data = cloudAdminData
                return true
            }
            // On an invalid or failed response, result.data is left unchanged, so callers must
            // check the Boolean before reading it.
            return false
        }

        /*
         * Do not call this from the main thread: it sends a request to the device
         * and waits for the result synchronously.
         */
        val isCloudAssociated: Boolean
            get() {
                // Delegates to the Reference overload and turns a failed or unparsable request
                // into false. So false means either not associated or unknown, and callers cannot
                // tell which.
                val result = Reference<Boolean?>()
                isCloudAssociated(result)
                return result.data ?: false
            }

        /**
         * Same LiveData pattern as the getCloudAdmin wrapper: the thread decides between setValue
         * and postValue, and nothing is published on failure.
         */
        fun isCloudAssociated(result: MutableLiveData<Boolean>): Boolean {
            val ref = Reference<Boolean?>()
            val success = isCloudAssociated(ref)
            if (success) {
                val data = ref.data
                if (isMainThread) {
                    result.setValue(data)
                } else {
                    result.postValue(data)
                }
            }
            return success
        }

        /**
         * The whole response body is parsed as JSON, without getSuccessResponseData, and a
         * non-empty "u" field means associated. It returns false only when the body is not JSON.
         * For example, a body of {} sets data to false and still returns true.
         */
        fun isCloudAssociated(result: Reference<Boolean?>): Boolean {
            val cloudAssociateUrl = NetworkRequestFunctions.buildRequestUrl(
                "http://", GeneralFunctionsVariables.connectedAmberIp,
                "80", "/life/ccstat"
            )
            val requestBody = NetworkRequestFunctions.getJsonObjectWithAuth(
                JSONObject(),
                "authorization_code"
            )
            val cloudAssociatedResult = NetworkRequestFunctions.sendRequest(
                cloudAssociateUrl, JSONObject(), "GET", requestBody,
                NetworkRequestFunctions.DEFAULT_TIMEOUT
            )
            try {
                val resultData = JSONObject(cloudAssociatedResult)
                // This local shadows the companion's cloudServerAddress, so the shared host is
                // never changed by this check.
                val cloudServerAddress = resultData.optString("u")
                result.data = (cloudServerAddress.length > 0)
                return true
            } catch (e: JSONException) {
                return false
            }
        }

        /**
         * Looper.isCurrentThread needs API level 23 or higher.
         */
        private val isMainThread: Boolean
            get() = Looper.getMainLooper().isCurrentThread
    }

    /**
     * Shows a loading dialog and posts only the account name to the cloud server's get_status
     * endpoint. It hands the "status" field, or "" on failure, to
     * getStatusCallback.getCloudAccountStatus along with the account and password. The password is
     * passed through to the callback but never sent. cloudServerAddress must already be set.
     */
    class GetAccountStatusAsyncTask(
        private var weakContext: WeakReference<Context?>,
        private var userAccount: String,
        private var userPassword: String,
        private var getStatusCallback: GetStatusInterface
    ) : AsyncTask<Void?, Void?, String>() {
        /**
         * Assigned in onPreExecute only if the context is still alive. onPostExecute always
         * dismisses it, so the task relies on the context existing when it starts.
         */
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                dialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_get_ac_status)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg params: Void?): String {
            val requestBody = JSONObject()
            if (weakContext.get() != null) {
                requestBody.put("user_account", userAccount)
                // Built without the port argument that the device URLs pass, so the scheme's
                // default port is used.
                val cloudServerUrl =
                    NetworkRequestFunctions.buildRequestUrl(
                        "https://", CloudRelateFunctionsAndVariables.cloudServerAddress,
                        "/life/v1/account/get_status"
                    )
                val accountStatusResult = NetworkRequestFunctions.sendRequest(
                    cloudServerUrl, requestBody,
                    "POST", JSONObject(),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                // The status is the "status" field of the JSON object carried in the response's
                // data.
                if (NetworkRequestFunctions.isResponseValid(accountStatusResult)) {
                    val cloudAccountResultData = NetworkRequestFunctions.getSuccessResponseData(accountStatusResult)
                    val cloudAccountData = JSONObject(cloudAccountResultData)
                    if (weakContext.get() != null) {
                        return cloudAccountData.getString("status")
                    }
                }
            }
            // The empty string is the single failure signal: a collected context, an invalid
            // response, or a context collected while the request ran.
            return ""
        }

        override fun onPostExecute(status: String) {
            super.onPostExecute(status)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            getStatusCallback.getCloudAccountStatus(status, userAccount, userPassword)
        }
    }

    /**
     * Queries the device twice: once for its current cloud admin, and once for whether userAccount
     * is already in use as a cloud id. It reduces both answers to one string.
     * "cloudAdminBindFinish" means an admin exists, "CloudAccountDoubleAssociate" means no admin
     * but the id is in use, "true" means neither, and "" means failure. It also caches the admin
     * in AdvancedSettingsActivity.AmberCloudAdmin.
     */
    class CheckCloudAccountAsyncTask(
        private var weakContext: WeakReference<Context?>,
        private var userAccount: String,
        private var userPassword: String,
        private var getStatusCallback: GetStatusInterface
    ) : AsyncTask<Void?, Void?, String>() {
        private lateinit var mDialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                mDialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_get_ac_status)
                GeneralFunctionsVariables.showLoadingWaitDialog(mDialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg params: Void?): String {
            val cloudAdminBody = JSONObject()
            val cloudIdInUseBody = JSONObject()
            if (weakContext.get() != null) {
                cloudIdInUseBody.put("cloud_id", userAccount)
                val cloudAdminUrl =
                    NetworkRequestFunctions.buildRequestUrl(
                        "http://", GeneralFunctionsVariables.connectedAmberIp, "80",
                        "/api/cloud/get_cloud_admin"
                    )
                // Both requests are sent before either one is checked, so the second still runs
                // when the first has already failed.
                val cloudAdminResult = NetworkRequestFunctions.sendRequest(
                    cloudAdminUrl, cloudAdminBody,
                    "POST", NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    ), NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                val cloudIdInUseUrl =
                    NetworkRequestFunctions.buildRequestUrl(
                        "http://", GeneralFunctionsVariables.connectedAmberIp, "80",
                        "/api/nasfs/check_cloud_id_in_use"
                    )
                val cloudIdInUseResult = NetworkRequestFunctions.sendRequest(
                    cloudIdInUseUrl, cloudIdInUseBody,
                    "POST", NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    ), NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                if (NetworkRequestFunctions.isResponseValid(cloudIdInUseResult) &&
                    NetworkRequestFunctions.isResponseValid(cloudAdminResult)
                ) {
                    // Reads the top-level "data" value as text. The device's "null" for no admin,
                    // or a JSON null, both come back as the string "null".
                    val cloudAdmin = JSONObject(cloudAdminResult).getString("data")
                    val cloudIdInuse = JSONObject(cloudIdInUseResult).getString("data")
                    // The cache is updated before the context check, so it changes even when the
                    // caller is already gone.
                    AdvancedSettingsActivity.AmberCloudAdmin = if (cloudAdmin == "null") "" else cloudAdmin
                    if (weakContext.get() != null) {
                        // The admin check wins over the in-use check. For example, an existing
                        // admin combined with an in-use reply of "true" still gives
                        // "cloudAdminBindFinish".
                        if (cloudAdmin != "null") {
                            return "cloudAdminBindFinish"
                        } else {
                            // Compared as text, so only the exact string "true" marks the id as in
                            // use.
                            if (cloudIdInuse == "true") {
                                return "CloudAccountDoubleAssociate"
                            } else {
                                return "true"
                            }
                        }
                    }
                }
            }
            return ""
        }

        /**
         * Each branch closes the loading spinner. In the three error branches that happens only
         * when the context is alive, right after an OK dialog is shown. Only the
         * "cloudAdminBindFinish" dialog has an OK action, which calls backToSystemTab.
         */
        override fun onPostExecute(response: String) {
            super.onPostExecute(response)
            val context = weakContext.get()
            var dialog: Dialog
            when (response) {
                "true" -> {
                    GeneralFunctionsVariables.dismissDialogIfShowing(mDialog)
                    getStatusCallback.unbindCloudAdminSuccess()
                }

                "cloudAdminBindFinish" -> if (context != null) {
                    dialog = Dialog(context)
                    val title = context.getString(R.string.ambermanager_all_error_title)
                    val message = context.getString(R.string.ambermanager_all_cloudadmin_bind_finished)
                    GeneralFunctionsVariables.showTextWithOkDialog(dialog, title, message,
                       { this.onClick() })
                    GeneralFunctionsVariables.dismissDialogIfShowing(mDialog)
                }

                "CloudAccountDoubleAssociate" -> if (context != null) {
                    dialog = Dialog(context)
                    val cloudAccountDoubleAssociateTitle = context.getString(R.string.ambermanager_all_error_title)
                    val cloudAccountDoubleAssociateMessage = context.getString(R.string.ambermanager_cloud_login_double_associate)
                    GeneralFunctionsVariables.showTextWithOkDialog(dialog, cloudAccountDoubleAssociateTitle,
                        cloudAccountDoubleAssociateMessage
                    )
                    GeneralFunctionsVariables.dismissDialogIfShowing(mDialog)
                }

                else -> if (context != null) {
                    dialog = Dialog(context)
                    val title = context.getString(R.string.ambermanager_all_error_title)
                    // Both the empty failure result and any unexpected string get the generic
                    // "CloudError" message.
                    val message = CloudErrorHandler.handle(context, "CloudError")
                    GeneralFunctionsVariables.showTextWithOkDialog(dialog, title, message)
                    GeneralFunctionsVariables.dismissDialogIfShowing(mDialog)
                }
            }
        }

        private fun onClick() {
            getStatusCallback.backToSystemTab()
        }
    }

    /**
     * Registers a new cloud account in two steps. First it fetches a registration key from the
     * device. Then it posts the account, password, device locale and that key to the cloud
     * server's register endpoint. Success reports REGISTER through afterCallback. On failure the
     * "id" inside the response's "err" data is mapped by CloudErrorHandler.handleRegister.
     */
    class SendVerificationEmailAsyncTask(
        private var weakOwner: WeakReference<DialogOwner?>,
        private var cloudAccount: String,
        private var password: String,
        private var afterCallback: AfterInterface
    ) : AsyncTask<Void?, Void?, Boolean>() {
        private lateinit var dialog: Dialog
        /**
         * Kept as a field so that onPostExecute can read the error from the register response. It
         * stays "" when the key request failed or the owner was gone.
         */
        private var registerResult = ""

        override fun onPreExecute() {
            super.onPreExecute()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (context != null) {
                dialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_setting_ca)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            if (weakOwner.get()?.currentContext != null) {
                val amberKeyUrl = NetworkRequestFunctions.buildRequestUrl(
                    "http://",
                    GeneralFunctionsVariables.connectedAmberIp, "80", "/life/v1/cloud/register/key"
                )
                val requestBody = JSONObject()
                val keyResult = NetworkRequestFunctions.sendRequest(
                    amberKeyUrl, JSONObject(), "GET",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    ), NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                // The owner is checked again after the key request, so a screen closed during that
                // request stops the register call.
                if (NetworkRequestFunctions.isResponseValid(keyResult)) {
                    if (weakOwner.get()?.currentContext != null) {
                        // Locale.toString gives forms such as en_US, which are sent as the
                        // language.
                        val language = Locale.getDefault().toString()
                        requestBody.put("user_account", cloudAccount)
                        requestBody.put("password", password)
                        requestBody.put("language", language)
                        // The key is the "key" value of the JSON object inside the key response's
                        // data.
                        requestBody.put(
                            "reg_key",
                            JSONObject(NetworkRequestFunctions.getSuccessResponseData(keyResult)).get("key")
                        )
                        val serverUrl =
                            NetworkRequestFunctions.buildRequestUrl(
                                "https://", CloudRelateFunctionsAndVariables.cloudServerAddress,
                                "/life/v1/account/register"
                            )
                        registerResult = NetworkRequestFunctions.sendRequest(
                            serverUrl, requestBody,
                            "POST", NetworkRequestFunctions.getJsonObjectWithAuth(
                                JSONObject(),
                                "authorization_code"
                            ), NetworkRequestFunctions.DEFAULT_TIMEOUT
                        )
                        // This is the only path that can return true.
                        return NetworkRequestFunctions.isResponseValid(registerResult)
                    }
                }
            }
            return false
        }

        override fun onPostExecute(registerSuccess: Boolean) {
            super.onPostExecute(registerSuccess)
            // On success the callback runs even if the owner has since been collected; only the
            // failure branch checks the owner.
            if (registerSuccess) {
                afterCallback.onFinishCloudBehavior(cloudAccount, password, EnumTypeCheckingAccountStatus.REGISTER)
            } else {
                val owner = weakOwner.get()
                val context = owner?.currentContext
                if (owner != null && context != null) {
                    try {
                        val registerErrorString = NetworkRequestFunctions.getDesiredElementInResponseData(registerResult, "err")
                        val jsonObject = JSONObject(registerErrorString)
                        val errorID = jsonObject.getString("id")
                        val errmsg = CloudErrorHandler.handleRegister(context, errorID)
                        val title = context.getString(R.string.ambermanager_all_error_title)
                        owner.showAlertDialog(title, errmsg)
                    } catch (e: JSONException) {
                        val message = "Cannot get error id from registration result: '$registerResult'"
                        debugMsg(Log.ERROR, message)
                        owner.showAlertDialog(context.getString(R.string.ambermanager_all_error_title),
                            CloudErrorHandler.handleRegister(context, ""))
                    }
                }
            }
            // Runs in both branches, after the callback or alert.
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        }
    }

    /**
     * Binds newCloudAccount as the device's cloud admin, or rebinds from the old account when old
     * credentials are given. It then starts SetCloudAssociationAsyncTask to log the device in with
     * the new account. Errors come back through afterCallback.onGetError, either as an error code
     * or as a message string.
     */
    class SetCloudAdminAsyncTask(
        private var weakOwner: WeakReference<DialogOwner?>,
        private var oldCloudAccount: String?,
        private var oldCloudAccountPassword: String?,
        private var newCloudAccount: String,
        private var newCloudAccountPassword: String,
        private var afterCallback: AfterInterface
    ) : AsyncTask<Void?, Void?, Boolean>() {
        private lateinit var dialog: Dialog
        /**
         * Filled in the background by setCloudAdmin or rebindCloudAdmin and read in onPostExecute.
         * It stays "" when checkCloudAdmin fails, since no bind request is sent then.
         */
        private var errmsg = ""
        /**
         * Only checkCloudAdmin changes this, setting it to CLOUD_ADMIN_EXIST when an admin is
         * already bound.
         */
        private var errorCode = AfterInterface.ErrorCode.UNKNOWN

        override fun onPreExecute() {
            super.onPreExecute()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (context != null) {
                dialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_setting_ca)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // Only both old values being null counts as a first binding. Any other mix, for
            // example an old account with a null password, takes the rebind path.
            if (oldCloudAccount == null && oldCloudAccountPassword == null) { // Initial binding
                // && short-circuits, so setCloudAdmin runs only after the device confirms that no
                // admin is bound yet.
                return checkCloudAdmin() && setCloudAdmin()
            }
            return rebindCloudAdmin()
        }

        override fun onPostExecute(setAdminSuccess: Boolean) {
            super.onPostExecute(setAdminSuccess)
            // The spinner is dismissed first so that the association task can show its own.
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            if (setAdminSuccess) {
                // Stops without any callback if the owner is gone.
                if (weakOwner.get()?.currentContext == null) return
                val associationTask = SetCloudAssociationAsyncTask(weakOwner, newCloudAccount, newCloudAccountPassword, afterCallback)
                associationTask.executeOnExecutor(Executors.newCachedThreadPool())
            } else if (errorCode == AfterInterface.ErrorCode.CLOUD_ADMIN_EXIST) {
                afterCallback.onGetError(errorCode = errorCode)
            } else if (weakOwner.get() != null) {
                afterCallback.onGetError(errmsg)
            }
        }

        /**
         * Succeeds only when the device answers and reports no admin (""). A failed request
         * returns false without setting errorCode, so onPostExecute then reports the still-empty
         * errmsg.
         */
        private fun checkCloudAdmin(): Boolean {
            val result = Reference<String?>()
            val success = CloudAddress.getCloudAdmin(result)
            if (success) {
                val data = result.data
                if (data != null) {
                    if (data.isEmpty()) {
                        return true
                    }
                    errorCode = AfterInterface.ErrorCode.CLOUD_ADMIN_EXIST
                }
            }
            return false
        }

        /**
         * Posts the new credentials to the device's cloud_admin endpoint. An empty response gives
         * the generic "CloudError" message. A non-empty invalid one is parsed for err.id and
         * mapped by CloudErrorHandler.handle, falling back to the bind-failed message if parsing
         * fails. On success it caches the new account in AmberCloudAdmin.
         */
        private fun setCloudAdmin(): Boolean {
            val requestBody = JSONObject()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            var success = false
            if (context != null) {
                requestBody.put("username", newCloudAccount)
                requestBody.put("password", newCloudAccountPassword)
                val cloudAdminUrl =
                    NetworkRequestFunctions.buildRequestUrl(
                        "http://", GeneralFunctionsVariables.connectedAmberIp, "80",
                        "/api/cloud/cloud_admin"
                    )
                val setAdminResult = NetworkRequestFunctions.sendRequest(
                    cloudAdminUrl, requestBody,
                    "POST", NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    ), NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                // An empty response is checked first, which keeps a transport failure apart from
                // an error the device reported.
                if (setAdminResult.isNotEmpty()) {
                    if (NetworkRequestFunctions.isResponseValid(setAdminResult)) {
                        success = true
                        AdvancedSettingsActivity.AmberCloudAdmin = newCloudAccount
                    } else {
                        errmsg = try {
                            val error =
                                NetworkRequestFunctions.getDesiredElementInResponseData(setAdminResult, "err")
                            val jsonObject = JSONObject(error)
                            val errorID = jsonObject.getString("id")
                            CloudErrorHandler.handle(context, errorID)
                        } catch (e: JSONException) {
                            val msg = "setCloudAdmin: failed to parse $setAdminResult"
                            debugMsg(msg)
                            context.getString(R.string.ambermanager_cloudadmin_bind_fail)
                        }
                    }
                } else {
                    errmsg = CloudErrorHandler.handle(context, "CloudError")
                }
            }
            return success
        }

        /**
         * Uses the same error handling as setCloudAdmin, but sends the old and new credentials to
         * rebind_cloud_admin. It does not update AmberCloudAdmin on success.
         */
        private fun rebindCloudAdmin(): Boolean {
            val requestBody = JSONObject()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            var success = false
            if (context != null) {
                requestBody.put("username", oldCloudAccount)
                requestBody.put("password", oldCloudAccountPassword)
                requestBody.put("new_username", newCloudAccount)
                requestBody.put("new_password", newCloudAccountPassword)
                val rebindCloudAdminUrl =
                    NetworkRequestFunctions.buildRequestUrl(
                        "http://", GeneralFunctionsVariables.connectedAmberIp, "80",
                        "/api/cloud/rebind_cloud_admin"
                    )
                val rebindResult = NetworkRequestFunctions.sendRequest(
                    rebindCloudAdminUrl, requestBody, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        JSONObject(),
                        "authorization_code"
                    ),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
                if (rebindResult.isNotEmpty()) {
                    if (NetworkRequestFunctions.isResponseValid(rebindResult)) {
                        success = true
                    } else {
                        errmsg = try {
                            val error =
                                NetworkRequestFunctions.getDesiredElementInResponseData(rebindResult, "err")
                            val jsonObject = JSONObject(error)
                            val errorID = jsonObject.getString("id")
                            CloudErrorHandler.handle(context, errorID)
                        } catch (e: JSONException) {
                            val msg = "rebindCloudAdmin: failed to parse $rebindResult"
                            debugMsg(msg)
                            context.getString(R.string.ambermanager_cloudadmin_bind_fail)
                        }
                    }
                } else {
                    errmsg = CloudErrorHandler.handle(context, "CloudError")
                }
            }
            return success
        }
    }

    /**
     * Logs the device into the cloud with the given account. If the device is already associated,
     * it logs out first, then logs in and creates and exports the folders that the association
     * uses. Folder failures are shown as toasts through publishProgress but do not fail the task.
     * Success reports LOGIN through afterCallback.
     */
    class SetCloudAssociationAsyncTask(
        private var weakOwner: WeakReference<DialogOwner?>,
        private var userAccount: String,
        private var password: String,
        private var afterCallback: AfterInterface
    ) : AsyncTask<Void?, String?, Boolean>() {
        private lateinit var dialog: Dialog
        /**
         * Becomes ASSOCIATION only when the login request fails. A failed logout leaves it as
         * UNKNOWN, so the generic set-failed dialog is shown instead.
         */
        private var errorCode = AfterInterface.ErrorCode.UNKNOWN

        override fun onPreExecute() {
            super.onPreExecute()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (context != null) {
                dialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_setting_ca)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // isCloudAssociated blocks on its own request and is read here on the background
            // thread, as its comment requires. A failed status check reads as not associated, so
            // the login is tried without a logout.
            return if (CloudAddress.isCloudAssociated) {
                logoutCurrentAssociation() && cloudAssociation()
            } else {
                cloudAssociation()
            }
        }

        /**
         * Dismisses the spinner only after the callback or alert, in every branch.
         */
        override fun onPostExecute(success: Boolean) {
            if (success) {
                afterCallback.onFinishCloudBehavior(userAccount, password, EnumTypeCheckingAccountStatus.LOGIN)
            } else {
                // Only a failed login is passed to the caller as a code; every other failure is
                // shown here as a dialog.
                if (errorCode == AfterInterface.ErrorCode.ASSOCIATION) {
                    afterCallback.onGetError(errorCode = errorCode)
                } else {
                    val owner = weakOwner.get()
                    val context = owner?.currentContext
                    if (owner != null && context != null) {
                        val errmsg = context.getString(R.string.ambermanager_dialogc_set_ca_fail)
                        val title = context.getString(R.string.ambermanager_all_error_title)
                        owner.showAlertDialog(title, errmsg)
                    }
                }
            }
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        }

        /**
         * Runs on the main thread once for each publishProgress call. Only value[0] is shown,
         * followed by a fixed English sentence.
         */
        override fun onProgressUpdate(vararg value: String?) {
            super.onProgressUpdate(*value)
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (context != null) {
                Toast.makeText(context, value[0] + " Please associate your cloud account later", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Asks the device to log out of its current cloud association. It returns whether the
         * response was valid and sends nothing if the owner is gone.
         */
        private fun logoutCurrentAssociation(): Boolean {
            if (weakOwner.get() != null) {
                val url =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80", "/life/v1/cloud/logout")
                val result = NetworkRequestFunctions.sendRequest(url, JSONObject(), "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                return NetworkRequestFunctions.isResponseValid(result)
            }
            return false
        }

        /**
         * The login must succeed, otherwise ASSOCIATION is recorded and false is returned. After
         * that, the folders are handled in order: MyDevices is created and exported, then home and
         * VPHome are exported. LWSync is exported last, and only if every earlier step succeeded.
         */
        private fun cloudAssociation(): Boolean {
            val cloudLoginResult: String?
            val requestBody = JSONObject()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (owner != null && context != null) {
                requestBody.put("account", userAccount)
                requestBody.put("password", password)
                val url =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80", "/life/v1/cloud/login")
                cloudLoginResult = NetworkRequestFunctions.sendRequest(url, requestBody, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                if (!NetworkRequestFunctions.isResponseValid(cloudLoginResult)) {
                    errorCode = AfterInterface.ErrorCode.ASSOCIATION
                    return false
                }
                // && stops at the first failure. For example, a failed home export skips VPHome
                // and LWSync, and that failure is shown only as a toast.
                if (makeFolder("MyDevices") &&
                    exportFolder("MyDevices") &&
                    exportFolder("home") &&
                    exportFolder("VPHome")) {
                    exportFolder("LWSync") // Do not need to ensure success for LWSync folder
                }
            }
            return true
        }

        /**
         * Only "MyDevices" is handled; any other name returns false without sending a request. It
         * asks the device to mkdir /home/MyDevices in the local root and posts a toast message if
         * that fails.
         */
        private fun makeFolder(folderToMake: String): Boolean {
            val body = JSONObject()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (folderToMake == "MyDevices" && context != null) {
                body.put("action", "mkdir")
                body.putOpt("items", JSONObject("{ \"source\": { \"root\": \"local\", \"path\": \"/home/MyDevices\" } }"))
                val url =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80", "/life/v1/folder")
                val createFolderResult = NetworkRequestFunctions.sendRequest(url, body, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                if (NetworkRequestFunctions.isResponseValid(createFolderResult)) {
                    return true
                }
                val errMsg = context.getString(R.string.ambermanager_association_create_folder_fail)
                publishProgress(errMsg)
            }
            return false
        }

        /**
         * Exports one local folder under its own name with an empty description, choosing the
         * folder path by name. A name outside the four cases is sent without items.
         */
        private fun exportFolder(folder: String): Boolean {
            val body = JSONObject()
            val owner = weakOwner.get()
            val context = owner?.currentContext
            if (context != null) {
                body.put("name", folder)
                body.put("desc", "")
                when (folder) {
                    "MyDevices" -> body.putOpt(
                        "items",
                        JSONArray("[{ \"root\": \"local\", \"path\": \"/home/MyDevices\" }]")
                    )
                    "home" -> body.putOpt(
                        "items",
                        JSONArray("[{ \"root\": \"local\", \"path\": \"/home\" }]")
                    )
                    "LWSync" -> body.putOpt(
                        "items",
                        JSONArray("[{ \"root\": \"local\", \"path\": \"/VPHome/LWSync\" }]")
                    )
                    "VPHome" -> body.putOpt(
                        "items",
                        JSONArray("[{ \"root\": \"local\", \"path\": \"/VPHome\" }]")
                    )
                }
                val url =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80", "/life/v1/node/export")
                val exportResult = NetworkRequestFunctions.sendRequest(url, body, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                if (NetworkRequestFunctions.isResponseValid(exportResult)) {
                    return true
                }
                // The resource text contains a %foldername placeholder, which is filled by plain
                // string replacement rather than by format arguments.
                val errMsg = context.getString(R.string.ambermanager_association_export_fail)
                         .replace("%foldername", folder)
                publishProgress(errMsg)
            }
            return false
        }
    }

    /**
     * Asks the device to unbind its cloud admin with the admin password. If the device is still
     * associated, it then logs it out of the cloud. Outcomes map to ResultCode: SUCCESS;
     * ERROR_UNBIND_WRONG_PASSWORD when the reply lacks both result and data as true; ERROR_UNKNOWN
     * for transport, parse or logout failures; and null when the context is gone, in which case no
     * callback runs.
     */
    class SetUnbindCloudAdminAsyncTask(
        private var weakContext: WeakReference<Context?>,
        private var userPassword: String,
        private var unbindResultCallback: WeakReference<UnbindCloudAdminInterface?>
    ) : AsyncTask<Void?, Void?, ResultCode?>() {
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                dialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_get_ac_status)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg p0: Void?): ResultCode? {
            val requestBody = JSONObject()
            val logoutUrl: String
            if (weakContext.get() != null) {
                requestBody.put("password", userPassword)
                val unbindCloudAdminUrl =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80",
                        "/api/cloud/unbind_cloud_admin")
                // The transport outcome is reported through this object, separately from the body
                // text.
                val result = HttpResponse()
                val response = NetworkRequestFunctions.sendRequest(unbindCloudAdminUrl, requestBody, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT, result)
                if (!result.success || response.isEmpty()) {
                    return ResultCode.ERROR_UNKNOWN
                }
                if (weakContext.get() != null) {
                    try {
                        val json = JSONObject(response)
                        // optBoolean gives false for a missing value, so any reply without both
                        // fields true counts as a wrong password.
                        if (json.optBoolean("result") && json.optBoolean("data")) {
                            // The cache is cleared as soon as the device confirms the unbind,
                            // before the logout, so it stays cleared even if the logout fails.
                            AdvancedSettingsActivity.AmberCloudAdmin = ""
                            logoutUrl = NetworkRequestFunctions.buildRequestUrl("http://",
                                GeneralFunctionsVariables.connectedAmberIp, "80",
                                "/life/v1/cloud/logout")
                            // This association check blocks. If the check itself fails, the device
                            // is treated as not associated and the logout is skipped.
                            if (CloudAddress.isCloudAssociated) {
                                val logoutResult = NetworkRequestFunctions.sendRequest(logoutUrl, JSONObject(), "POST",
                                    NetworkRequestFunctions.getJsonObjectWithAuth(
                                    JSONObject(),
                                    "authorization_code"
                                ), NetworkRequestFunctions.DEFAULT_TIMEOUT)
                                if (!NetworkRequestFunctions.isResponseValid(logoutResult)) {
                                    return ResultCode.ERROR_UNKNOWN
                                }
                            }
                            return ResultCode.SUCCESS
                        } else {
                            return ResultCode.ERROR_UNBIND_WRONG_PASSWORD
                        }
                    } catch (e: Exception) {
                        val stackTrace = Thread.currentThread().stackTrace
                        debugErr(e, stackTrace)
                        return ResultCode.ERROR_UNKNOWN
                    }
                }
            }
            return null
        }

        /**
         * Logs every result, at error level only for ERROR_UNKNOWN. The listener is called only
         * for a non-null result and only while it is still referenced.
         */
        override fun onPostExecute(result: ResultCode?) {
            super.onPostExecute(result)
            if (result == ResultCode.ERROR_UNKNOWN) { debugMsg(Log.ERROR, "SetUnbindCloudAdminAsyncTask $result") }
             else { debugMsg("SetUnbindCloudAdminAsyncTask $result") }
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            if (result != null) {
                val unbindCallback = unbindResultCallback.get()
                unbindCallback?.onDone(result)
            }
        }
    }

    /**
     * Fetches cloud server info from the device and pulls out cloud_serv.host. A non-empty host is
     * stored in CloudAddress.cloudServerAddress before the callback receives it, so the callback
     * can already build cloud URLs. On failure neither happens, and only the spinner is closed.
     */
    class GetCloudUrlAsyncTask(
        private var weakContext: WeakReference<Context?>,
        private var getCloudUrlCallback: GetCloudUrlInterface
    ) : AsyncTask<Void?, Void?, String>() {
        private lateinit var dialog: Dialog
        override fun onPreExecute() {
            super.onPreExecute()
            val context = weakContext.get()
            if (context != null) {
                dialog = Dialog(context)
                val loadingSpinnerMessage = context.getString(R.string.ambermanager_loading_cloud_data)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, loadingSpinnerMessage)
            }
        }

        override fun doInBackground(vararg params: Void?): String {
            if (weakContext.get() != null) {
                val cloudServerInfoUrl =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80",
                        "/api/cloud/get_info")
                val requestBody = JSONObject()
                val serverInfoResult = NetworkRequestFunctions.sendRequest(cloudServerInfoUrl, requestBody, "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                try {
                    if (NetworkRequestFunctions.isResponseValid(serverInfoResult)) {
                        val dataString = NetworkRequestFunctions.getSuccessResponseData(serverInfoResult)
                        val cloudServerInfo = JSONObject(dataString)
                        if (weakContext.get() != null) {
                            // Expects data shaped like {"cloud_serv":{"host":...}}. A missing key
                            // throws JSONException, which is caught below and gives "".
                            return cloudServerInfo.getJSONObject("cloud_serv").getString("host")
                        }
                    }
                } catch (e: JSONException) {
                    debugMsg("Json parsing exception in GetCloudUrlAsyncTask")
                }
            }
            return ""
        }

        override fun onPostExecute(url: String) {
            super.onPostExecute(url)
            if (url.isNotEmpty()) {
                CloudAddress.cloudServerAddress = url
                getCloudUrlCallback.onGetUrl(url)
            }
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        }
    }

    /**
     * Reads the device's association status without showing a dialog and passes the raw "u" value
     * to the callback. It passes "" when the body is not JSON, "u" is missing, or the context is
     * gone. Unlike isCloudAssociated, it returns the value rather than a Boolean.
     */
    class GetCloudAssociationAsyncTask(
        private val weakContext: WeakReference<Context?>,
        private val getCloudAssociationCallback: GetAssociationInterface
    ) : AsyncTask<Void?, Void?, String>() {
        override fun doInBackground(vararg params: Void?): String {
            if (weakContext.get() != null) {
                val cloudCheckUrl =
                    NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80", "/life/ccstat")
                val getCloudAssociateResult =
                    NetworkRequestFunctions.sendRequest(cloudCheckUrl, JSONObject(), "GET",
                    NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT)
                try {
                    val cloudAssociationData = JSONObject(getCloudAssociateResult)
                    // getString throws when "u" is missing, so a JSON body without it ends in the
                    // catch and yields "".
                    return cloudAssociationData.getString("u")
                } catch (e: JSONException) {
                    return ""
                }
            }
            return ""
        }

        override fun onPostExecute(url: String) {
            super.onPostExecute(url)
            // The callback runs for every result, including the empty one, so it must handle ""
            // itself.
            getCloudAssociationCallback.onGet(url)
        }
    }
}
