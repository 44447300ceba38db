/*
 * Lets the user pick a name for the connected device during setup, registers it as the device's
 * cloud global identity, then moves on to volume creation. When the fragment starts,
 * GetSettingsAsyncTask binds to the cloud, reads or generates a default identity, collects the
 * disk names and runs a volume-creation test. It hands the results back through
 * UpdateLayoutCallback, which fills the name field, stores the disk list and allow-fail count, and
 * enables Next according to the bind result. The "system generated" link puts a freshly generated
 * identity into the field. On Next, the trimmed name is length-checked, SetGlobalIdentityAsyncTask
 * validates and acquires or changes the identity, and on success it opens WaitAndPromoteFragment
 * with the stored disk data.
 */
package com.rallatec.lnmanager.initialPages

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.transition.Slide
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.InitWizardActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.CloudErrorHandler
import com.rallatec.lnmanager.installingPages.WaitAndPromoteFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SetAmberNameFragment : CustomFragment() {

    /**
     * JSON array text returned by create_volume_test; stays empty until GetSettingsAsyncTask
     * delivers it through getTestCreateVolumeResult.
     */
    private var testCreateVolumeResult = ""
    /**
     * Space-separated disk names, copied from the settings task in onPostExecute and later passed
     * to WaitAndPromoteFragment.
     */
    private var allDisksNameList = ""
    /**
     * Identity the device reported when the page loaded, or the literal string "null" when it has
     * none; SetGlobalIdentityAsyncTask compares the typed name against it to skip the network
     * calls.
     */
    private var globalIdentityOnCloudServer = ""
    private var defaultAmberName = ""
    private lateinit var amberNameTryAgain: TextView
    /**
     * Allowed failed-disk count read from the test result by setOptionText; stays 0 if that result
     * cannot be parsed.
     */
    private var currentAllowFail = 0

    lateinit var amberNameEditext:EditText
    private lateinit var nextButton:Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each task here and below is started on its own newly created cached thread pool rather
        // than the AsyncTask default serial executor.
        InitWizardActivity.GetInitWizardStep(WeakReference(requireContext()),1,false).executeOnExecutor(Executors.newCachedThreadPool())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.set_amber_name_page, container, false)

        amberNameEditext = view.findViewById<EditText>(R.id.amber_name_editext)
        amberNameTryAgain = view.findViewById<TextView>(R.id.amber_name_editext_check_rule_try_again)
        nextButton = view.findViewById(R.id.next)

        // The same next view is looked up again here and passed in, so the listener is attached to
        // the button stored in nextButton.
        setUsingSystemGenerated(view)
        setNextButtonBehavior(view.findViewById(R.id.next))

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is passed as the DialogOwner so the task can show its loading and error
        // dialogs, while UpdateLayoutClass, an inner class, writes the results back into this
        // fragment's fields and views.
        GetSettingsAsyncTask(WeakReference(this), UpdateLayoutClass(WeakReference(requireContext()))).executeOnExecutor(Executors.newCachedThreadPool())
    }

    private fun setUsingSystemGenerated(view:View) {

        view.findViewById<TextView>(R.id.use_system_generated).let {
            GeneralFunctionsVariables.setGreenTextUnderlineTextView(it,requireContext().getString(R.string.ambermanager_name_amber_system_generate),WeakReference(requireContext()))
        }

        // Each tap sends a new global_identity_gen request; the field is only overwritten when a
        // non-empty identity comes back.
        view.findViewById<TextView>(R.id.use_system_generated).setOnClickListener {
            SetRandomGlobalIdentityAsyncTask(WeakReference(requireContext()),object : SetRandomGlobalIdentityInterface {
                override fun setRandomGlobalIdentity(randomGlobalIdentity: String) {
                    amberNameEditext.setText(randomGlobalIdentity)
                }
            }) .executeOnExecutor(Executors.newCachedThreadPool())
        }

    }

    /**
     * Parses testCreateVolumeResult as a JSON array and reads AllowFailDiskNum from the element at
     * optionNum. If the result is still empty or has fewer than optionNum + 1 entries, a
     * JSONException is caught and currentAllowFail keeps its previous value. Example: with
     * updateLayout's optionNum of 1 and a result holding two option objects, the second object's
     * AllowFailDiskNum is used.
     */
    fun setOptionText(optionNum:Int,weakContext:WeakReference<Context>) {

        try {
            if (weakContext.get() != null) {

                val jsonArray = JSONArray(testCreateVolumeResult)
                val jsonObject = jsonArray[optionNum] as JSONObject
                currentAllowFail = jsonObject.getInt("AllowFailDiskNum")

            }

        } catch (e: JSONException) {
            debugMsg("JSONException in setOptionText in AmberSettingsFragment")
        }

    }

    private fun setNextButtonBehavior(nextButton: Button) {
        nextButton.setOnClickListener {
            // Resets any earlier error styling first, so a name that now passes shows no leftover
            // warning.
            clearTryAgainVisibility(true)
            if (isAmberNameValid()) {
                SetGlobalIdentityAsyncTask(WeakReference(this)).executeOnExecutor(Executors.newCachedThreadPool())
            }
        }
    }

    private fun clearTryAgainVisibility(isClearAll: Boolean) {
        if (isClearAll) {
            amberNameTryAgain.visibility = View.GONE
            amberNameEditext.background = ContextCompat.getDrawable(requireContext(),R.drawable.editext_selector)
        }
    }


    /**
     * Trims the field through GeneralFunctionsVariables.trimWhitespace, then accepts lengths from
     * 8 to 32 inclusive. A 6-character name fails: the field gets the error background and the
     * try-again text is shown. A 32-character name passes.
     */
    private fun isAmberNameValid():Boolean {

        val editTexts:Array<EditText> = arrayOf(amberNameEditext)

        GeneralFunctionsVariables.trimWhitespace(*editTexts)

        return if (amberNameEditext.text.toString().length in 8..32) {
             true
        } else {
            amberNameEditext.background = ContextCompat.getDrawable(requireContext(), R.drawable.editext_error)
            amberNameTryAgain.visibility = View.VISIBLE
            false
        }

    }

    /**
     * Loads everything the page needs in one background pass. The Boolean result is the cloud bind
     * outcome and becomes the enabled state of Next. It is true when the owner or its context is
     * gone before the work starts. The later identity, disk and test requests do not affect the
     * result.
     */
    class GetSettingsAsyncTask(private val weakOwner:WeakReference<DialogOwner>, private val updataCallback: UpdateLayoutCallback) : AsyncTask<Void, Void, Boolean>() {

        /**
         * Stays empty if the global_identity request fails, which is not the "null" marker, so no
         * identity is generated and the field is later cleared.
         */
        private var onCloudGlobalIdentity = ""
        private var randomGeneratedGlobalIdentity = ""
        private var allDisksNameList = ""
        private var detectedDiskNumber = 0
        /**
         * Filled from CloudErrorHandler only by the cloud bind step; when it is non-empty,
         * onPostExecute shows it in an alert after the dialog is dismissed.
         */
        private var errmsg = ""

        private lateinit var dialog:Dialog

        override fun onPreExecute() {
            super.onPreExecute()

            val context = weakOwner.get()?.currentContext
            if (context != null) {
                dialog = Dialog(context)
                dialog.let {
                    GeneralFunctionsVariables.showLoadingWaitDialog(it, context.getString(R.string.ambermanager_loading_setting_data))
                }
            }

        }

        /**
         * The steps run in a fixed order: cloud bind, read the identity, generate one only if the
         * device answers "null", then the disk list and the volume test. Each request is sent even
         * if an earlier one failed.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            var successInSetting = false

            weakOwner.get()?.currentContext?.let {

                    //cloudBind

                    val cloudBindResponse = NetworkRequestFunctions.sendRequest(
                            NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/cloud/cloud_bind"),
                            JSONObject(), "POST",
                            NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                            80000)

                    // An empty reply maps to the generic CloudError message. A non-empty but
                    // invalid reply is mapped by the id inside its "err" object, falling back to
                    // CloudError if that object cannot be parsed.
                    if (!cloudBindResponse.isEmpty()) {
                        if (!NetworkRequestFunctions.isResponseValid(cloudBindResponse)) {
                            try {
                                val errorInfo = JSONObject(NetworkRequestFunctions.getDesiredElementInResponseData(cloudBindResponse,"err"))
                                val errorId = errorInfo.getString("id")
                                errmsg = CloudErrorHandler.handle(it,errorId)
                            } catch (e: JSONException) {
                                debugMsg("JsonException in SetAmberName cloud bind")
                                errmsg = CloudErrorHandler.handle(it,"CloudError")
                            }
                        } else {
                            successInSetting = true
                        }
                    } else {
                        //request not successful
                        errmsg = CloudErrorHandler.handle(it,"CloudError")
                    }

                    val globalIdentityResponse = NetworkRequestFunctions.sendRequest(
                            NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/cloud/global_identity"),
                            JSONObject(), "POST",
                            NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                            NetworkRequestFunctions.DEFAULT_TIMEOUT)

                    if (NetworkRequestFunctions.isResponseValid(globalIdentityResponse)) {
                        onCloudGlobalIdentity = NetworkRequestFunctions.getSuccessResponseData(globalIdentityResponse)
                    }

                    // no identity on the cloud yet, so ask the device to generate one as the default name
                    if (onCloudGlobalIdentity == "null") {

                        val globalIdentityGenResponse = NetworkRequestFunctions.sendRequest(
                                NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/cloud/global_identity_gen"),
                                JSONObject(), "POST",
                                NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                                NetworkRequestFunctions.DEFAULT_TIMEOUT)

                        if (NetworkRequestFunctions.isResponseValid(globalIdentityGenResponse)) {
                            randomGeneratedGlobalIdentity = NetworkRequestFunctions.getSuccessResponseData(globalIdentityGenResponse)
                        }

                    }

                    //getDiskNameList

                    val diskNameListResponse = NetworkRequestFunctions.sendRequest(
                            NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/storage/get_disk_name_list"),
                            JSONObject(), "POST",
                            NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                            NetworkRequestFunctions.DEFAULT_TIMEOUT)

                    // Also reports the volume test result to the callback from this background
                    // thread, before onPostExecute runs. The layout update can therefore read
                    // testCreateVolumeResult.
                    testCreateVolumeWithDiskNameList(diskNameListResponse)


            } ?: kotlin.run {
                successInSetting = true
            }

            return successInSetting

        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)

            // The disk list is delivered before updateLayout, so the fragment has both the disk
            // list and the test result when the field and button are refreshed.
            updataCallback.getDiskNameList(allDisksNameList)
            updataCallback.updateLayout(onCloudGlobalIdentity, randomGeneratedGlobalIdentity,result)

            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)

            if (errmsg.isNotEmpty()) {
                weakOwner.get()?.let {
                    val context = it.currentContext
                    if (context != null) {
                        it.showAlertDialog(context.getString(R.string.ambermanager_all_error_title), errmsg)
                    }
                }
            }

        }

        /**
         * Joins the returned disk names with single spaces, for example ["sda","sdb","sdc"]
         * becomes "sda sdb sdc". It then posts that string as disk_string to create_volume_test.
         * An empty array still sends the request with an empty string. An invalid disk-list reply
         * leaves allDisksNameList empty and sends no test.
         */
        private fun testCreateVolumeWithDiskNameList(diskNameListResponse:String) {

            if (NetworkRequestFunctions.isResponseValid(diskNameListResponse)) {

                try {

                    val jsonArray = JSONArray(NetworkRequestFunctions.getSuccessResponseData(diskNameListResponse))
                    val diskStringStringBuilder = StringBuilder()
                    for (i in 0 until jsonArray.length()) {
                        val valueToSet = if (i != jsonArray.length() - 1) {
                            jsonArray[i].toString() + " "
                        } else {
                            jsonArray[i].toString()
                        }
                        diskStringStringBuilder.append(valueToSet)
                    }

                    detectedDiskNumber = jsonArray.length()

                    allDisksNameList = diskStringStringBuilder.toString()
                    val diskStringJsonData = JSONObject()

                    // Skips the volume test when the owner fragment is no longer referenced.
                    weakOwner.get()?.let {

                        diskStringJsonData.put("disk_string", diskStringStringBuilder.toString())

                        val acquireCreateVolumeResultResponse = NetworkRequestFunctions.sendRequest(
                                NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/storage/create_volume_test"),
                                diskStringJsonData, "POST",
                                NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                                NetworkRequestFunctions.DEFAULT_TIMEOUT)

                        if (NetworkRequestFunctions.isResponseValid(acquireCreateVolumeResultResponse)) {
                            updataCallback.getTestCreateVolumeResult(NetworkRequestFunctions.getSuccessResponseData(acquireCreateVolumeResultResponse))
                        }

                    }
                } catch (e: JSONException) {
                    debugMsg("JSONException in GetSettingsAsyncTask")
                }
            }
        }
    }

    /**
     * Nested rather than inner, so it holds the fragment only through its weak context and the
     * callback. It returns an empty string when the context is gone or the reply is invalid, and
     * onPostExecute then leaves the field untouched.
     */
    class SetRandomGlobalIdentityAsyncTask(private val weakContext:WeakReference<Context>,
                                           private val setRandomGlobalIdentityCallback: SetRandomGlobalIdentityInterface)
        : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg p0: Void?): String {
            if (weakContext.get() != null) {

                val responseOfRequest = NetworkRequestFunctions.sendRequest(
                        NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/cloud/global_identity_gen"),
                        JSONObject(), "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)

                if (NetworkRequestFunctions.isResponseValid(responseOfRequest)) {
                    return NetworkRequestFunctions.getSuccessResponseData(responseOfRequest)
                }
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (result.isNotEmpty()) {
                setRandomGlobalIdentityCallback.setRandomGlobalIdentity(result)
            }
        }
    }

    /**
     * Inner class, so it reads the name field, globalIdentityOnCloudServer, currentAllowFail and
     * allDisksNameList directly from the fragment. The helpers write errmsg on failure, and
     * onPostExecute shows it in an alert.
     */
    inner class SetGlobalIdentityAsyncTask(private val weakOwner:WeakReference<DialogOwner>) : AsyncTask<Void, Void, Boolean>() {

        private lateinit var dialog: Dialog
        private var errmsg = ""

        override fun onPreExecute() {
            super.onPreExecute()

            val context = weakOwner.get()?.currentContext
            if (context != null) {
                dialog = Dialog(context)

                dialog.let {
                    GeneralFunctionsVariables.showLoadingWaitDialog(it, context.getString(R.string.ambermanager_loading_please_wait))
                }

            }

        }

        override fun doInBackground(vararg p0: Void?): Boolean {

            val currentAmberName = amberNameEditext.text.toString()

            // An unchanged identity needs no cloud call; only the shared connectedAmberName is
            // updated.
            return if (currentAmberName == globalIdentityOnCloudServer) {
                GeneralFunctionsVariables.connectedAmberName = currentAmberName
                true
            } else {

                val displayNameData = JSONObject()

                weakOwner.get()?.let {

                    displayNameData.put("display_name", currentAmberName)

                    // Validation must succeed before acquire or change is attempted. Either step
                    // failing leaves connectedAmberName unchanged and returns false.
                    if (doIdentityValidate(displayNameData)) {
                        if (doIdentityAcquireORChange(displayNameData)) {
                            GeneralFunctionsVariables.connectedAmberName = currentAmberName
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }

                } ?: kotlin.run {
                    false
                }

            }

        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            if (result) {
                val fragmentToLoad:Fragment = WaitAndPromoteFragment()
                val bundle = Bundle()
                // The keys are read by WaitAndPromoteFragment; the passphrase is always empty from
                // this page, and the allow-fail count is whatever setOptionText last stored, 0 if
                // the test result was never parsed.
                bundle.putSerializable("From Which Page", WaitAndPromoteFragment.FromWhichPage.FROM_CREATING_VOLUME)
                bundle.putInt("Create Volume Allow Fail Disk Number",currentAllowFail)
                bundle.putString("Create Volume Encrypt Passphrase","")
                bundle.putString("Create Volume Disk Name List",allDisksNameList)
                fragmentToLoad.arguments = bundle

                // Without a fragment manager the transition is silently skipped.
                val fragmentTransaction = fragmentManager?.beginTransaction() ?: return
                fragmentToLoad.enterTransition = Slide(Gravity.BOTTOM)
                fragmentToLoad.exitTransition = Slide(Gravity.TOP)
                // add rather than replace keeps this fragment in the container beneath the new
                // one. commitAllowingStateLoss lets the commit go through even if the activity
                // state was already saved.
                fragmentTransaction.add(R.id.container,fragmentToLoad)
                fragmentTransaction.commitAllowingStateLoss()
            } else {
                weakOwner.get()?.let {
                    val context = it.currentContext
                    if (context != null) {
                        it.showAlertDialog(context.getString(R.string.ambermanager_all_error_title), errmsg)
                    }

                }
            }
        }

        /**
         * Posts the candidate display_name to global_identity_validate. It returns true only for a
         * valid reply; failures set errmsg using the same empty, error-id and parse-failure
         * mapping as the cloud bind step. With no owner or context, it returns false and sets no
         * message.
         */
        private fun doIdentityValidate(jsonData: JSONObject):Boolean {

            var success = false

            weakOwner.get()?.currentContext?.let {

                val validateResponse = NetworkRequestFunctions.sendRequest(
                        NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/cloud/global_identity_validate"),
                        jsonData,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)

                if (!validateResponse.isEmpty()) {
                    if (NetworkRequestFunctions.isResponseValid(validateResponse)) {
                        success = true
                    } else {
                        try {
                            val errorInfo = JSONObject(NetworkRequestFunctions.getDesiredElementInResponseData(validateResponse,"err"))
                            val errorId = errorInfo.getString("id")
                            errmsg = CloudErrorHandler.handle(it,errorId)
                        } catch (e: JSONException) {
                            debugMsg("JsonException in SetAmberName doIdentityValidate")
                            errmsg = CloudErrorHandler.handle(it,"CloudError")
                        }

                    }
                } else {
                    errmsg = CloudErrorHandler.handle(it,"CloudError")
                }

            }

            return success
        }

        /**
         * Asks the device again for its current identity instead of trusting
         * globalIdentityOnCloudServer. A "null" answer selects global_identity_acquire and any
         * other value selects global_identity_change. Both send the same display_name body, with
         * an explicit timeout of 200000.
         */
        private fun doIdentityAcquireORChange(jsonData: JSONObject):Boolean {

            var success = false

            weakOwner.get()?.currentContext?.let {

                val localIdentityResponse = NetworkRequestFunctions.sendRequest(
                        NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/cloud/global_identity"),
                        JSONObject(),
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)

                if (NetworkRequestFunctions.isResponseValid(localIdentityResponse)) {
                    val currentAnyGlobalidentity = NetworkRequestFunctions.getSuccessResponseData(localIdentityResponse)

                    // acquire a new identity if none exists yet, otherwise change the existing one
                    val acquireResponse = NetworkRequestFunctions.sendRequest(
                            NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80",
                                    if (currentAnyGlobalidentity == "null") "/api/cloud/global_identity_acquire" else "/api/cloud/global_identity_change"),
                            jsonData,
                            "POST",
                            NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                            200000)

                    // success is only assigned for a non-empty reply; an empty reply leaves it
                    // false and reports the generic CloudError.
                    if (!acquireResponse.isEmpty()) {
                        success = if (NetworkRequestFunctions.isResponseValid(acquireResponse)) {
                            true
                        } else {
                            try {
                                val errorInfo = JSONObject(NetworkRequestFunctions.getDesiredElementInResponseData(acquireResponse,"err"))
                                val errorId = errorInfo.getString("id")
                                errmsg = CloudErrorHandler.handle(it,errorId)
                            } catch (e: JSONException) {
                                debugMsg("JsonException in SetAmberName doIdentityAcquireORChange")
                                errmsg = CloudErrorHandler.handle(it,"CloudError")
                            }

                            false
                        }
                    } else {
                        errmsg = CloudErrorHandler.handle(it,"CloudError")
                    }

                } else {
                    // Failing to read the current identity stops here without calling acquire or
                    // change.
                    errmsg = CloudErrorHandler.handle(it,"CloudError")
                }

            }

            return success

        }

    }

    /**
     * Applies task results to the fragment's fields and views. updateLayout and getDiskNameList
     * are called from GetSettingsAsyncTask.onPostExecute, and getTestCreateVolumeResult from its
     * background work.
     */
    private inner class UpdateLayoutClass(private val weakContext:WeakReference<Context>) : UpdateLayoutCallback {

        override fun updateLayout(onCloudGlobalIdentity:String,
                                  randomGeneratedGlobalIdentity:String,
                                  proceed: Boolean) {

            globalIdentityOnCloudServer = onCloudGlobalIdentity
            // Example: a device answering "null" with generated identity "abcd1234" fills the
            // field with "abcd1234", while a device already named "homebox01" shows "homebox01".
            defaultAmberName = if (onCloudGlobalIdentity == "null") {
                randomGeneratedGlobalIdentity
            } else {
                onCloudGlobalIdentity
            }

            amberNameEditext.setText(defaultAmberName)
            // Reads the allow-fail count of the option at index 1 from the volume test result.
            setOptionText(1,weakContext)

            // Next stays disabled when the cloud bind failed, so the name cannot be submitted
            // until the page is reloaded.
            nextButton.isEnabled = proceed
        }

        override fun getTestCreateVolumeResult(testVolumeResult: String) {
            testCreateVolumeResult = testVolumeResult
        }

        override fun getDiskNameList(diskNameList: String) {
            allDisksNameList = diskNameList
        }
    }

    /**
     * Callback contract between GetSettingsAsyncTask and the page; implementations must accept
     * getTestCreateVolumeResult being called off the main thread.
     */
    interface UpdateLayoutCallback {
        fun updateLayout(onCloudGlobalIdentity:String,
                         randomGeneratedGlobalIdentity: String,
                         proceed: Boolean)
        fun getTestCreateVolumeResult(testVolumeResult:String)
        fun getDiskNameList(diskNameList:String)
    }

    /**
     * Receives a non-empty generated identity on the main thread from
     * SetRandomGlobalIdentityAsyncTask.onPostExecute.
     */
    interface SetRandomGlobalIdentityInterface {
        fun setRandomGlobalIdentity(randomGlobalIdentity:String)
    }

}
