/*
 * Shows the devices found on the local network, held in the shared list
 * MulticastingObject.amberList, and switches between that list and a "not found" panel. A
 * SearchAmberAsyncTask refreshes the list, asks each device for its router IP, and then calls back
 * into setAmberList. The search starts on create (unless the first-time extra is present), on
 * resume when the companion flag doFindingAmberAgain is set, and on each tap of the refresh icon.
 * The list adapter wraps the shared list itself, and onDestroy empties that list, so its contents
 * live only as long as this screen.
 */
package com.rallatec.lnmanager

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.rallatec.lnmanager.advancedPages.AboutActivity
import com.rallatec.lnmanager.advancedPages.HelpActivity
import com.rallatec.lnmanager.installingUtilities.AmberListAdapter
import com.rallatec.lnmanager.installingUtilities.MulticastingObject
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class AmberListActivity : CustomActivity() {

    private lateinit var amberListBlock: RelativeLayout
    private lateinit var amberListAdapter: AmberListAdapter
    private lateinit var notFoundLayout: RelativeLayout
    /**
     * True only when the launching intent carries the first-time key. onCreate then shows the
     * already-filled shared list instead of searching, and resets the flag.
     */
    private var firstTimeRunAmberSearch: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.amber_list_page)

        // A recreated screen (e.g. turned) searches again: onDestroy cleared the shared list.
        if (savedInstanceState == null)
            getBundleFromPreviousActivity()
        setLayoutComponents()
        setLeftNavigation(this.findViewById(R.id.left_navigation))
        // After a recreation the flag stays false, because the extras are not read again, so a
        // fresh search runs.
        if (!firstTimeRunAmberSearch) {
            SearchAmberAsyncTask(WeakReference(this),SearchAmberCallback(), false, GeneralFunctionsVariables.NUMBER_OF_FIND)
                    .executeOnExecutor(Executors.newCachedThreadPool())
        } else {
            setAmberList()
            firstTimeRunAmberSearch = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Clears the shared SSID and IP each time the screen becomes visible.
        GeneralFunctionsVariables.usingSsid = ""
        GeneralFunctionsVariables.usingIp = ""
    }

    override fun onResume() {
        super.onResume()
        // The flag lives in the companion, so any code can ask the next resume to search again. It
        // is reset so the search runs once per request.
        if (doFindingAmberAgain) {
            // Hides the stale list while the new search runs. setAmberList shows it again when the
            // callback fires.
            amberListBlock.visibility = View.GONE
            SearchAmberAsyncTask(WeakReference(this),SearchAmberCallback(), false, GeneralFunctionsVariables.NUMBER_OF_FIND)
                    .executeOnExecutor(Executors.newCachedThreadPool())
            doFindingAmberAgain = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the router screen returns OK, a detection task starts with true as its second
        // argument.
        if (requestCode == GeneralFunctionsVariables.AmberRouterRequestCode && resultCode == Activity.RESULT_OK) {
            SerialOfDetectionAsyncTask(WeakReference(this),true)
                    .executeOnExecutor(Executors.newCachedThreadPool())
        } else if (requestCode == START_INSTALLATION &&  resultCode == RESULT_INSTALL_TIMEOUT ) {
            notFoundLayout.visibility = View.VISIBLE
            amberListBlock.visibility = View.GONE
        }
    }

    private fun getBundleFromPreviousActivity() {
        val previousBundle: Bundle? = this.intent.extras
        if (previousBundle != null)
            // Only whether the key is present matters; its value is never read.
            firstTimeRunAmberSearch = previousBundle.containsKey("Is First Time Run Amber Finder")
    }

    private fun setLayoutComponents() {

        amberListBlock = this.findViewById(R.id.amber_list_block)
        // The adapter holds the shared list, not a copy, so changes made by the search task show
        // up after notifyDataSetChanged in setAmberList.
        amberListAdapter=
                AmberListAdapter(this, R.layout.amber_list_element, MulticastingObject.amberList)
        val amberListView = this.findViewById<ListView>(R.id.amber_list)
        amberListView.adapter = amberListAdapter

        val notYourCheckGuide = this.findViewById<TextView>(R.id.not_your_check_guide)
        val notYourCheckText = getString(R.string.ambermanager_finder_not_your_amber)
        setCheckGuide(notYourCheckGuide, notYourCheckText)

        notFoundLayout = this.findViewById(R.id.not_found_layout)
        setNoAmberMoreInformation(this.findViewById(R.id.no_amber_more_information))
        val checkGuide = this.findViewById<TextView>(R.id.check_guide)
        val checkGuideText = getString(R.string.ambermanager_no_amber_check_setup_guide)
        setCheckGuide(checkGuide, checkGuideText)

        setMenuIcon()
        setRefresh()
    }

    private fun setLeftNavigation(leftNavigation: NavigationView) {
        // Hides the find-other, register and firmware-update entries, and wires about, report and
        // help.
        leftNavigation.findViewById<LinearLayout>(R.id.item_find_other_amber).visibility = View.GONE

        leftNavigation.findViewById<LinearLayout>(R.id.item_about).setOnClickListener {
            this.startActivity(Intent(this, AboutActivity::class.java))
        }
        leftNavigation.findViewById<LinearLayout>(R.id.item_report).setOnClickListener {
            GeneralFunctionsVariables.reportIssue(this)
        }
        leftNavigation.findViewById<LinearLayout>(R.id.item_register).visibility = View.GONE
        leftNavigation.findViewById<LinearLayout>(R.id.item_help).setOnClickListener {
            this.startActivity(Intent(this, HelpActivity::class.java))
        }
        leftNavigation.findViewById<RelativeLayout>(R.id.item_firmware_update).visibility = View.GONE
    }

    private fun setMenuIcon() {
        this.findViewById<ImageView>(R.id.image_amber_list_menu_icon).setOnClickListener {
            this.findViewById<DrawerLayout>(R.id.drawer_amber_list).openDrawer(Gravity.START, true)
        }
    }

    private fun setRefresh() {
        this.findViewById<ImageView>(R.id.image_amber_list_refresh_icon).setOnClickListener {
                // Each tap starts a foreground search, because inBackground is false, so the
                // loading dialog is shown.
                SearchAmberAsyncTask(WeakReference(this),SearchAmberCallback(), false, GeneralFunctionsVariables.NUMBER_OF_FIND)
                        .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    private fun setNoAmberMoreInformation(noAmberInLocalTextView: TextView) {
        val moreInformation = getString(R.string.ambermanager_no_amber_more_information)
        val refreshButtonText = getString(R.string.ambermanager_rangeof_refresh_button)
        val moreInformationForIndex = getString(R.string.ambermanager_no_amber_more_information)
        // The index comes from the template before the replace. For "Tap %refreshbutton now" with
        // a button text of "Refresh", start is 4 and end is 11, which after replacement covers
        // exactly "Refresh".
        val start = moreInformationForIndex.indexOf('%')
        val end = start + refreshButtonText.length
        val ssBuilder = SpannableString(moreInformation.replace("%refreshbutton", refreshButtonText))
        val boldSpan = StyleSpan(Typeface.BOLD)
        // Bolds the whole message. The color span below covers only the inserted button text.
        ssBuilder.setSpan(
            boldSpan,
            0,
            ssBuilder.length,
            0
        )
        ssBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.no_amber_refresh_button_text)),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        noAmberInLocalTextView.setText(ssBuilder, TextView.BufferType.SPANNABLE)
    }

    private fun setCheckGuide(checkGuideTextView: TextView, checkGuideText: String) {
        val spannableString = SpannableString(checkGuideText)
        // Underline and green color span the full text, so it reads as a link.
        spannableString.setSpan(UnderlineSpan(), 0, checkGuideText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.all_green_text_normal)),
            0,
            checkGuideText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        checkGuideTextView.setText(spannableString, TextView.BufferType.SPANNABLE)
        setCheckGuideBehavior(checkGuideTextView)
    }

    private fun setCheckGuideBehavior(checkGuideTextView: TextView) {
        checkGuideTextView.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, SetupGuideActivity::class.java)
            this.startActivity(intent)
            // Finishing here triggers onDestroy, which empties the shared device list.
            this.finish()
        }
    }

    private fun setAmberList() {
        // Both visibilities depend on the same emptiness check, so exactly one of the two panels
        // is shown.
        notFoundLayout.visibility = if (MulticastingObject.amberList.isEmpty()) View.VISIBLE else View.GONE
        amberListBlock.visibility = if (MulticastingObject.amberList.isEmpty()) View.GONE else View.VISIBLE
        amberListAdapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The list is shared and static, so clearing it here keeps a later screen or search from
        // seeing this screen's devices.
        MulticastingObject.amberList.clear()
    }

    companion object {

        /**
         * Result code compared in onActivityResult for the START_INSTALLATION request.
         */
        const val RESULT_INSTALL_TIMEOUT = 1

        const val START_INSTALLATION = 5001

        /**
         * Static, so it survives across instances of this activity until onResume consumes it.
         */
        var doFindingAmberAgain : Boolean = false

    }

    /**
     * Holds the context only weakly, so a finished activity can still be collected. When
     * inBackground is true, no dialog is shown. numberOfFind is passed to MulticastingObject.
     */
    class SearchAmberAsyncTask constructor(
        private val weakContext : WeakReference<Context>,
        private val searchCallback: SearchAmberInterface,
        private val inBackground: Boolean,
        private val numberOfFind: Int
    ) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Stays null in background mode or when the context is gone, which is why onPostExecute
         * checks it.
         */
        private var dialog: Dialog? = null
        private var multicastingObject: MulticastingObject? = null

        override fun onPreExecute() {
            val context = weakContext.get()
            // Skipped when the activity is already gone or when running in background mode.
            if (context != null && !inBackground) {
                dialog = Dialog(context)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog!!, context.getString(R.string.ambermanager_all_searching))
            }
        }

        override fun doInBackground(vararg voids: Void): Boolean? {
            // The loop below runs over the shared list after this object is built, so it enriches
            // the entries present at that point.
            multicastingObject = MulticastingObject(weakContext, numberOfFind)
            for (amberObject in MulticastingObject.amberList) {
                val routerIP = getRouterIP(amberObject.ipAddress)
                // Fall back to the router's local host name when its IP can't be fetched
                if (routerIP.isEmpty())
                    amberObject.routerIP = "gateway.example"
                else
                    amberObject.routerIP = routerIP
            }
            // Always true. onPostExecute calls the callback regardless of the value.
            return true
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            if (null != dialog)
                GeneralFunctionsVariables.dismissDialogIfShowing(dialog!!)
            // Runs on the main thread, so the callback can touch views directly.
            searchCallback.onFinishSearching()
        }

        private fun getRouterIP(amberIP: String) : String {
            // The request goes to port 80 of the device with an empty JSON body and empty headers.
            val requestUrl = NetworkRequestFunctions.buildRequestUrl("http://", amberIP, "80", "/api/pairdevice/get_ip")
            val bodyJSON = JSONObject()
            val headerJSON = JSONObject()
            val response = NetworkRequestFunctions.sendRequest(requestUrl, bodyJSON, "POST", headerJSON, NetworkRequestFunctions.DEFAULT_TIMEOUT)
            try {
                var dataContent = NetworkRequestFunctions.getSuccessResponseData(response, weakContext)
                // A literal "null" payload is treated like an empty result, so the caller uses its
                // fallback.
                if (dataContent == "null") {
                    dataContent = ""
                }
                debugMsg("Router ip is ####:$dataContent")
                return dataContent
            } catch (e: JSONException) {
                e.printStackTrace()
                return ""
            }
        }
    }

    /**
     * Lets the task report completion without knowing which screen started it.
     */
    interface SearchAmberInterface {
        fun onFinishSearching()
    }

    /**
     * An inner class so it can call this activity's setAmberList.
     */
    private inner class SearchAmberCallback : SearchAmberInterface {
        override fun onFinishSearching() {
            setAmberList()
        }
    }
}
