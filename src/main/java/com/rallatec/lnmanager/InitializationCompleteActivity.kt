/*
 * Finishes device setup in the background and offers next steps once setup is complete. onCreate
 * starts four independent background tasks, each sending a POST to port 80 of
 * GeneralFunctionsVariables.connectedAmberIp: reset the init wizard step, mark the matching
 * notifications read, set the initial-done flag, and install a package. It then wires three tiles
 * that either open a store page or open AdvancedSettingsActivity and finish this activity. A
 * pairing-failure flag read from the launching intent in onCreate is checked in onStart, which
 * runs after onCreate, and decides whether an alert is shown.
 */
package com.rallatec.lnmanager

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout

import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONObject

class InitializationCompleteActivity : CustomActivity() {
    /**
     * Written in onCreate from EXTRA_SHOW_PAIRING_FAILURE and read in onStart; after the alert's
     * callback resets it to false, later onStart calls no longer show the alert.
     */
    private var showPairingFailure = false

    /**
     * Sent as a Serializable extra under "Wanted Function In Advanced Page" to tell
     * AdvancedSettingsActivity which function is wanted.
     */
    enum class WantedFunctionInAdvancedPage {
        SYSTEM, USER, ROUTER
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tasks only read the context through a WeakReference and do not touch views, so they
        // can start before the layout is set.
        initializationFinishedRequests()
        setContentView(R.layout.initialization_complete_page)
        setFinishLifeEvent(findViewById<RelativeLayout>(R.id.finish_life_block))
        setFinishWifiEvent(findViewById<RelativeLayout>(R.id.finish_router_block))
        setFinishSystemEvent(findViewById<RelativeLayout>(R.id.finish_storage_block))

        //Alert
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                // getBoolean returns false when the key is absent, so the alert appears only when
                // the caller explicitly passed true.
                showPairingFailure = extras.getBoolean(EXTRA_SHOW_PAIRING_FAILURE)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (showPairingFailure) {
            showAlertDialog(getString(R.string.ambermanager_local_user_pairing_error),
                    getString(R.string.ambermanager_association_stat_empty),
                    { showPairingFailure = false })
        }
    }

    /**
     * Each task runs on its own new cached thread pool, so the four requests run concurrently and
     * no order among them is kept.
     */
    private fun initializationFinishedRequests() {
        ResetInitWizardStep(WeakReference<Context>(this)).executeOnExecutor(
                Executors.newCachedThreadPool())
        NotifyGetAsyncTask(WeakReference<Context>(this)).executeOnExecutor(
                Executors.newCachedThreadPool())
        SetInitialDoneAsyncTask(WeakReference<Context>(this)).executeOnExecutor(
                Executors.newCachedThreadPool())

        InstallAiPackageAsyncTask(WeakReference<Context>(this)).executeOnExecutor(
                Executors.newCachedThreadPool())
    }

    //UI
    private fun setInfoIcnImageView(infoIcnImageView: ImageView) {
        infoIcnImageView.setOnClickListener {
            showInfoDialog(
                    getString(R.string.ambermanager_setup_complete_more_information_title),
                    getString(R.string.ambermanager_setup_complete_more_information_content))
        }


    }

    private fun setFinishLifeEvent(finishLifeBlock: RelativeLayout) {
        finishLifeBlock.setOnClickListener {
            GeneralFunctionsVariables.openAppInGooglePlay(this@InitializationCompleteActivity,
                    "https://play.google.com/store/apps/details?id=com.latticeworkinc.amberone")
        }
    }

    private fun setFinishWifiEvent(finishWifiBlock: RelativeLayout) {
        finishWifiBlock.setOnClickListener {
            // Sending ROUTER and calling finish() removes this page from the back stack, so
            // returning from advanced settings does not land here.
            val intent = Intent(this@InitializationCompleteActivity, AdvancedSettingsActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("Wanted Function In Advanced Page",
                    WantedFunctionInAdvancedPage.ROUTER)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }
    }

    private fun setFinishUserEvent(finishUserBlock: RelativeLayout) {
        finishUserBlock.setOnClickListener {
            val intent = Intent(this@InitializationCompleteActivity, AdvancedSettingsActivity::class.java)
            val bundle = Bundle()
            bundle.putSerializable("Wanted Function In Advanced Page",
                    WantedFunctionInAdvancedPage.USER)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }
    }

    private fun setFinishSystemEvent(advancedSetting: RelativeLayout) {
        advancedSetting.setOnClickListener {
            // Unlike the router tile, no wanted-function extra is attached, so
            // AdvancedSettingsActivity gets an intent without that key.
            val intent = Intent(this@InitializationCompleteActivity, AdvancedSettingsActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Asks the device to install "ai-indexer" on "Volume1" with update_first and auto_enable set.
     * The result is isResponseValid's verdict, or false if the activity has already been
     * collected.
     */
    private class InstallAiPackageAsyncTask constructor(
            private val weakContext: WeakReference<Context>) : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg p0: Void?): Boolean? {
            if (weakContext.get() != null) {
                val jsonObject = JSONObject()
                jsonObject.put("name", "ai-indexer")
                jsonObject.put("volume", "Volume1")
                jsonObject.put("update_first", true)
                jsonObject.put("auto_enable", true)
                val amberAiSetupNetworkRequestUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp,
                        "80", "/api/package/install")
                val amberAiSetupNetworkRequestResponse = NetworkRequestFunctions.sendRequest(amberAiSetupNetworkRequestUrl,
                        jsonObject,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(
                                JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)
                return NetworkRequestFunctions.isResponseValid(amberAiSetupNetworkRequestResponse, weakContext)
            }
            return false
        }
    }
         /**
          * Sets the device's init wizard step to 1 and mirrors that value into
          * InitWizardActivity.InitializationStep.initStep; it returns true whether or not the
          * request succeeded.
          */
         private class ResetInitWizardStep constructor(
                private val weakContext: WeakReference<Context>) : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg p0: Void?): Boolean? {
            val jsonObject = JSONObject()
            if (weakContext.get() != null) {
                jsonObject.put("update_step", 1)
                val finishInitUrl = NetworkRequestFunctions.buildRequestUrl("http://",
                        GeneralFunctionsVariables.connectedAmberIp, "80", "/api/system/init_wizard_step")
                NetworkRequestFunctions.sendRequest(finishInitUrl, jsonObject,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)

                // Set after sendRequest returns, regardless of the response, and only when the
                // context was still alive.
                InitWizardActivity.InitializationStep.initStep = 1

            }
            return true
        }


    }

    /**
     * Posts an empty JSON body; only the endpoint and auth header carry meaning, and nothing is
     * returned.
     */
    private class SetInitialDoneAsyncTask constructor(
            private val weakContext: WeakReference<Context>) : AsyncTask<Void, Void, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            if (weakContext.get() != null) {
                val setInitialDoneUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp,
                        "80", "/api/flowsystem/set_initial_done")
                NetworkRequestFunctions.sendRequest(setInitialDoneUrl, JSONObject(),
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)
            }
            return null
        }
    }

    private class NotifyGetAsyncTask constructor(
            private val weakContext: WeakReference<Context>) : AsyncTask<Void, Void, Boolean>() {
        /**
         * The body is built before the weak-reference check, but it is only sent if the activity
         * still exists.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            val notifyGetJsonObject = JSONObject()
            notifyGetJsonObject.put("set_read", true)
            notifyGetJsonObject.putOpt("option", createJSONOption())
            if (weakContext.get() != null) {
                val notifyGetUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp,
                        "80", "/api/eventlog/notify_get")
                val notifyGetResponse = NetworkRequestFunctions.sendRequest(notifyGetUrl, notifyGetJsonObject,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT)
                return NetworkRequestFunctions.isResponseValid(notifyGetResponse, weakContext)
            }
            return false
        }

        /**
         * Selects the first 100 events (offset 0, limit 100) whose evt_id is SystemInitiated and
         * whose read field is "0"; together with set_read true, it targets the unread ones.
         */
        private fun createJSONOption(): JSONObject {
            return JSONObject("{ \"offset\": 0, \"limit\": 100, \"filters\": [ { \"field\": \"evt_id\", \"values\": [\"SystemInitiated\"] }, { \"field\": \"read\", \"values\": [\"0\"] } ] }")
        }
    }

    companion object {
        /**
         * Intent extra key that callers set to true to trigger the pairing-failure alert in
         * onStart.
         */
        const val EXTRA_SHOW_PAIRING_FAILURE = "com.rallatec.lnmanager.ShowPairingFailure"
    }
}
