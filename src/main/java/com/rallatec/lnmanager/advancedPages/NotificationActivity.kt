/*
 * Shows the connected device's event notifications as a list. On creation, a loading dialog stays
 * up while a language-specific table of message templates, keyed by event id, is downloaded into
 * notificationTable. Only if that succeeds does the table callback start a second task. That task
 * POSTs for up to 100 events, turns each into display text using the table, and appends it to
 * filteredNotificationList, which the callback then hands to the adapter. Pull-to-refresh reruns
 * only the event task and reuses the loaded table. Both lists live in the companion object and are
 * emptied in onDestroy.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.ImageView
import android.widget.ListView
import com.rallatec.lnmanager.CustomActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedUtilities.NotificationListAdapter
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 功能：显示通知页面
 */
class NotificationActivity : CustomActivity() {
    companion object {
        /**
         * Event id to message template pairs, filled on a background thread and read by
         * getNotificationDescription. While it is empty, every event falls back to the
         * unrecognized-type text.
         */
        private val notificationTable = ArrayList<NotificationDescription>()
        /**
         * Appended to by the list task's background thread, then passed to the adapter's
         * setNewData once the task reports back.
         */
        private val filteredNotificationList = ArrayList<NotificationData>()
    }

    private lateinit var notificationListAdapter: NotificationListAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.advanced_notification_page)

        val nativeBack = findViewById<ImageView>(R.id.native_arrow_back)
        setNativeBackBehavior(nativeBack)

        val notificationList = findViewById<ListView>(R.id.notification_list)
        setListView(notificationList)

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        setRefreshLayoutBehavior(swipeRefreshLayout)

        // The table must exist before events are resolved, so only this task is started here. The
        // event fetch is chained from GetNotificationTableClass.onFinish, and only when the table
        // loaded successfully.
        GetNotificationTableAsyncTask(WeakReference(this), GetNotificationTableClass())
                .executeOnExecutor(Executors.newCachedThreadPool())
    }

    private fun setRefreshLayoutBehavior(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
        swipeRefreshLayout.setOnRefreshListener {
            // The adapter is emptied before refetching. The template table is not reloaded on
            // refresh.
            notificationListAdapter.clearData()
            GetNotificationListAsyncTask(WeakReference(this), GetNotificationListClass())
                    .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    private fun setListView(notificationList: ListView) {
        notificationListAdapter = NotificationListAdapter(
                this,
                R.layout.advanced_notification_list_element,
                filteredNotificationList
        )
        notificationList.adapter = notificationListAdapter
    }

    private fun setNativeBackBehavior(nativeBack: ImageView) {
        nativeBack.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The lists are static and outlive this instance, so clearing them keeps the next instance
        // from appending duplicate templates and events onto old ones.
        notificationTable.clear()
        filteredNotificationList.clear()
    }

    private class GetNotificationTableAsyncTask(
            private val weakContext: WeakReference<Context>,
            private val getNotificationTableCallback: GetNotificationTableInterface
    ) : AsyncTask<Void, Void, Boolean>() {

        /**
         * Assigned in onPreExecute only when the activity is still reachable.
         */
        private lateinit var dialog: Dialog

        override fun onPreExecute() {
            super.onPreExecute()

            val context = weakContext.get()
            if (context != null) {
                dialog = Dialog(context)
                val dialogMessage = context.getString(R.string.ambermanager_loading_please_wait)
                GeneralFunctionsVariables.showLoadingWaitDialog(dialog, dialogMessage)
            }
        }

        @Suppress("LoopToCallChain")
        override fun doInBackground(vararg p0: Void?): Boolean {
            // The locale string is cut at the first underscore, so "fr_FR" gives "fr" and "zh_TW"
            // gives "zh". The map below then picks the file name, and "zh" maps to "zh_tw".
            val languageCode = Locale.getDefault().toString().split('_')[0]

            val supportedLanguages = mapOf(
                    "en" to "en",
                    "fr" to "fr",
                    "zh" to "zh_tw",
                    "es" to "es",
                    "de" to "de"
            )

            // A supported code such as "de" fetches ".../data/de.json". Any other language, for
            // example "ja", falls back to evt_i18n.json.
            val fileUrlExtension =
                    if (supportedLanguages[languageCode] != null)
                        "/app/default/data/${supportedLanguages[languageCode]}.json"
                    else
                        "/app/default/data/evt_i18n.json"

            val url =
                    NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", fileUrlExtension)
            val response =
                    NetworkRequestFunctions.sendRequest(url, JSONObject(), "GET", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)

            try {
                // The response must be an object keyed by event id, where each value is an object
                // with a "msg" string. A malformed entry returns false, but the entries added
                // before it stay in the table.
                val responseJson = JSONObject(response)
                val idIterator = responseJson.keys()
                while (idIterator.hasNext()) {
                    val id = idIterator.next()
                    val descriptionJson = responseJson.getJSONObject(id)
                    val description = descriptionJson.getString("msg")
                    notificationTable.add(NotificationDescription(id, description))
                }
            } catch (jsonException: JSONException) {
                debugMsg("JSONException in GetNotificationTableAsyncTask")
                return false
            }

            return true
        }

        /**
         * Runs on the main thread. It closes the loading dialog, then lets the callback either
         * chain the event fetch or show an error.
         */
        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
            getNotificationTableCallback.onFinish(success)
        }
    }

    private class GetNotificationListAsyncTask(
            private val weakContext: WeakReference<Context>,
            private val getNotificationListCallback: GetNotificationListInterface
    ) : AsyncTask<Void, Void, Boolean>() {

        /**
         * If the activity is gone, nothing is fetched and true is returned, so the callback still
         * runs.
         */
        override fun doInBackground(vararg p0: Void?): Boolean {
            val context = weakContext.get()
            val output = JSONObject()
            if (context != null) {
                val notifyGetPath = "/api/eventlog/notify_get"

                // set_read false asks for events without marking them read, and the limit caps the
                // list at 100 entries.
                output.put("set_read", false)
                val option = JSONObject()
                option.put("limit", 100)
                output.putOpt("option", option)

                val url = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", notifyGetPath)

                val response =
                        NetworkRequestFunctions.sendRequest(
                                url,
                                output,
                                "POST",
                                NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                                NetworkRequestFunctions.DEFAULT_TIMEOUT
                        )

                // Once the list response is in hand, a second POST to the same URL is sent with
                // set_read true; its response is not used.
                setReadToNotification(url)

                return processNotificationList(response)
            }

            return true
        }

        override fun onPostExecute(success: Boolean) {
            super.onPostExecute(success)
            getNotificationListCallback.onGet(success)
        }

        private fun setReadToNotification(targetUrl: String) {
            val context = weakContext.get()
            val output = JSONObject()
            if (context != null) {
                output.put("set_read", true)
                val option = JSONObject()
                option.put("limit", 1)
                output.putOpt("option", option)

                NetworkRequestFunctions.sendRequest(
                        targetUrl,
                        output,
                        "POST",
                        NetworkRequestFunctions.getJsonObjectWithAuth(JSONObject(), "authorization_code"),
                        NetworkRequestFunctions.DEFAULT_TIMEOUT
                )
            }
        }

        /**
         * Needs the success payload to hold an "events" array. Each event must carry evt_id, a
         * variable object, time and read. Any JSON error makes the whole task report failure,
         * keeping whatever was appended before it.
         */
        private fun processNotificationList(notifyGetList: String): Boolean {
            val context = weakContext.get()
            if (context != null) {
                try {
                    val notifyGetListContent =
                            NetworkRequestFunctions.getSuccessResponseData(notifyGetList, weakContext)

                    val notifyGetListContentJson = JSONObject(notifyGetListContent)
                    val events = notifyGetListContentJson.getJSONArray("events")

                    for (currentIndex in 0 until events.length()) {
                        val event = events[currentIndex] as JSONObject
                        val eventId = event.getString("evt_id")
                        val eventVariable = event.getJSONObject("variable")

                        val description = getNotificationDescription(eventId, eventVariable)

                        val time = event.getString("time")
                        // Keeps the part of the timestamp before 'T', so a value of the form
                        // "YYYY-MM-DDThh:mm:ss" is shown as "YYYY-MM-DD".
                        val date = time.substring(0, time.indexOf('T'))

                        // Only a read value of exactly 1 counts as read. Every other integer is
                        // shown as unread.
                        val isRead = (event.getInt("read") == 1)

                        filteredNotificationList.add(NotificationData(description, date, isRead))

                    }
                } catch (jsonException: JSONException) {
                    debugMsg("jsonException in getNotificationList in NotificationActivity")
                    return false
                }
            }
            return true
        }

        /**
         * Searches the table in order and uses the first template whose id matches. Each variable
         * name becomes a bracketed placeholder, and every occurrence of it is replaced. For
         * example, the template "Port [port] down" with variable {"port":"3"} gives "Port 3 down".
         */
        private fun getNotificationDescription(eventId: String, eventVariable: JSONObject): String {
            notificationTable.forEach {
                if (eventId == it.id) {
                    var description = it.description
                    val key = eventVariable.keys()

                    // Fill each "[key]" placeholder with the event's variable value
                    while (key.hasNext()) {
                        val keyString = key.next()
                        val replaceKey = "[$keyString]"
                        val replaceValue = eventVariable.getString(keyString)
                        description = description.replace(replaceKey, replaceValue)
                    }
                    return description
                }
            }
            // With no matching id, the result is the localized unrecognized-type prefix followed
            // by the raw id, or a fixed English string if the activity is gone.
            val context = weakContext.get()
            return if (context != null)
                context.getString(R.string.ambermanager_notification_unrecognized) + eventId
            else "Notification type unrecognized: $eventId"
        }
    }

    /**
     * An inner class, so it can start the next task and show dialogs on the owning activity.
     */
    private inner class GetNotificationTableClass : GetNotificationTableInterface {
        override fun onFinish(success: Boolean) {
            if (success) {
                GetNotificationListAsyncTask(
                        WeakReference(this@NotificationActivity),
                        GetNotificationListClass()
                ).executeOnExecutor(Executors.newCachedThreadPool())
            } else {
                this@NotificationActivity.showAlertDialog(
                        getString(R.string.ambermanager_all_error_title),
                        getString(R.string.ambermanager_dialogc_notification_table_err)
                )
            }
        }
    }

    private inner class GetNotificationListClass : GetNotificationListInterface {
        override fun onGet(success: Boolean) {
            // The refresh spinner is stopped whatever the outcome, including on the first load,
            // where no swipe started it.
            swipeRefreshLayout.isRefreshing = false
            if (success) {
                // The adapter receives the same list object that the background task appended to.
                notificationListAdapter.setNewData(filteredNotificationList)
            } else {
                this@NotificationActivity.showAlertDialog(
                        getString(R.string.ambermanager_all_error_title),
                        getString(R.string.ambermanager_dialogc_notification_list_err)
                )
            }
        }
    }
}
