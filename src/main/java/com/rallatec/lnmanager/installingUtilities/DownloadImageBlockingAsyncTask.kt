/*
 * Asks the connected device for its host name and then, using that name, posts a request for it to
 * download an image from the given URL, all on a background thread. The download POST blocks until
 * the device answers or 30 minutes pass, and its response string goes to onPostExecute on the UI
 * thread. The owner stops UI reactions by calling setIsExisted(false); the lock keeps reads and
 * writes of that flag consistent across threads. A failed response goes to the fragment callback,
 * while a connect or timeout exception is dropped silently.
 */
package com.rallatec.lnmanager.installingUtilities

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingPages.WaitAndPromoteFragment
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import org.json.JSONObject

/**
 * Get hostname first, and then execute download image
 * It's AsyncTask
 */
class DownloadImageBlockingAsyncTask
/**
 * Constructor, assign url to instance
 * @param urlString : url string
 * @param downloadImgCallback : callback for this task, because async task need context
 *          under this constructor, the context is weakly referenced, consider that
 */
constructor(private val weakContext: WeakReference<Context>, private val urlString:String, private val downloadImgCallback: WaitAndPromoteFragment.DownloadImgCallback) : AsyncTask<Void, Void, String>() {
    private var isExisted = true
    private val lock = Any()
    // Passed to the download request; onPostExecute reads its exception to tell a dropped
    // connection apart from a failed response.
    private val httpResponse = NetworkRequestFunctions.HttpResponse()

    private fun getIsExisted(): Boolean {
        synchronized(lock){
            return isExisted
        }
    }

    fun setIsExisted(isExisted: Boolean) {
        synchronized(lock){
            this.isExisted = isExisted
        }
    }

    override fun doInBackground(vararg params: Void?): String {
        val getHostnameUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/setup/get_host_name" )
        val response = NetworkRequestFunctions.sendRequest(getHostnameUrl, JSONObject(), "POST", JSONObject(), NetworkRequestFunctions.DEFAULT_TIMEOUT)
        // If the host-name request fails, its error text becomes the task result and the download
        // request is never sent.
        if (!NetworkRequestFunctions.isResponseValid(response, weakContext)) {
            return NetworkRequestFunctions.getFailResponseError(response, weakContext)
        }
        val hostname = NetworkRequestFunctions.getSuccessResponseData(response, weakContext)
        val context = weakContext.get()
        return if (context != null){
            // ready to send download image request when context is valid
            val downloadImgUrl = NetworkRequestFunctions.buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "8080", "/api/system/downloadimg" )
            val downloadImgData = JSONObject().apply {
                put("password", "PASSWORD_PLACEHOLDER")
                put("url", urlString)
                put("hostname",hostname)
                put("clean", true)
            }
            // The 1800000 ms timeout (30 minutes) keeps this call open while the device downloads;
            // the returned string becomes the task result.
            NetworkRequestFunctions.sendRequest(downloadImgUrl, downloadImgData, "POST", JSONObject(), 1800000, httpResponse)
        }else{
            "get context exception in download image"
        }
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        if(!getIsExisted()){
            return
        }
        // A ConnectException or SocketTimeoutException is treated as a network change, so the
        // callback is not called and no failure page is shown.
        if(httpResponse.exception is ConnectException || httpResponse.exception is SocketTimeoutException){
            debugMsg(Log.DEBUG,"downloadimg returned early because of network change")
            return
        }
        if (!NetworkRequestFunctions.isResponseValid(result, weakContext)) {
            downloadImgCallback.goInstallResultFragmentWithFail(NetworkRequestFunctions.getFailResponseError(result, weakContext))
            debugMsg(Log.ERROR,"downloadimg failed: response=$httpResponse")
        }else{
            val dataSuccess = NetworkRequestFunctions.getSuccessResponseData(result, weakContext)
            debugMsg("downloadimg response success: $dataSuccess")
        }
    }


}
