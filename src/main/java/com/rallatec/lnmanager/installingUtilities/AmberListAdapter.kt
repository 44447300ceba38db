/*
 * Shows each discovered device entry as a row with its name, MAC address, version, device IP and
 * router IP, each filled in by replacing a placeholder in a string resource. Tapping a row first
 * un-authenticates the previously connected device if an auth code is held, which also blanks the
 * shared connection fields. It then stores the tapped entry's IP and name as the connected device,
 * sets Router.url to its router IP, prepares the network environment on the owner activity and
 * starts a SerialOfDetectionAsyncTask. clearAmberData must run before the new values are written,
 * because it reads and then blanks those same globals.
 */
package com.rallatec.lnmanager.installingUtilities

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.authCode
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberName
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.usingIp
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.usingSsid
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONObject

class AmberListAdapter(
    private val owner: AmberListActivity,
    private val resource: Int,
    private val data: ArrayList<MulticastingObject.AmberData>
) : ArrayAdapter<MulticastingObject.AmberData>(owner, resource, data) {
    override fun getCount() = data.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row view is reused as it is; otherwise a new one is inflated from resource
        // without being attached to parent.
        val cvView = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false)
        val nameTextView: TextView = cvView.findViewById(R.id.name)
        nameTextView.text = data[position].amberName
        val macAddrTextView: TextView = cvView.findViewById(R.id.mac_address)
        // The placeholder is matched literally and case-sensitively; if the resource text lacks
        // it, the text is shown unchanged.
        macAddrTextView.text = context.getString(R.string.ambermanager_finder_amber_mac_address)
            .replace("%mac_address", data[position].macaddr, false)
        val versionTextView: TextView = cvView.findViewById(R.id.version)
        versionTextView.text = context.getString(R.string.ambermanager_finder_amber_version)
            .replace("%version", data[position].version, false)
        val ipAddrTextView: TextView = cvView.findViewById(R.id.ip_address)
        ipAddrTextView.text = context.getString(R.string.ambermanager_finder_amber_ip)
            .replace("%ip_address", data[position].ipAddress, false)
        val routerIpTextView: TextView = cvView.findViewById(R.id.ip_router)
        routerIpTextView.text = context.getString(R.string.ambermanager_finder_router_ip)
            .replace("%ip_router", data[position].routerIP, false)
        // The listener is replaced on every bind, so a recycled view always acts on the position
        // it currently shows.
        cvView.setOnClickListener {
            if (GeneralFunctionsVariables.authCode.isNotEmpty()) {
                // if user has a authCode, try to unauth the currently connected Amber
                clearAmberData()
            }
            // These assignments must follow clearAmberData; in the reverse order the new device
            // would be un-authenticated and its fields wiped.
            connectedAmberIp = data[position].ipAddress
            connectedAmberName = data[position].amberName
            Router.url = data[position].routerIP
            NetworkRequestFunctions.setNetworkEnv(owner)
            // Each tap creates a new cached thread pool for this task.
            SerialOfDetectionAsyncTask(
                WeakReference(owner),
                true
            ).executeOnExecutor(Executors.newCachedThreadPool())
        }
        return cvView
    }

    /**
     * The task takes authCode and connectedAmberIp as constructor arguments before they are
     * blanked below, so the request still carries the old token and IP.
     */
    private fun clearAmberData() {
        UnAuthAsyncTask(
            WeakReference(context), authCode, connectedAmberIp
        ).executeOnExecutor(Executors.newCachedThreadPool())

        authCode = ""
        connectedAmberIp = ""
        connectedAmberName = ""
        usingSsid = ""
        usingIp = ""
    }

    /**
     * Posts {"token": authCode} to the device on port 80 at /api/auth/unauth and ignores the
     * response. It sends nothing if the context has already been collected, and it returns true in
     * every case, with no onPostExecute to use that result.
     */
    private class UnAuthAsyncTask(private val weakContext: WeakReference<Context>, private val authCode: String, private val amberIp: String) :
        AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg p0: Void?): Boolean {
            val postBody = JSONObject()
            weakContext.get() ?: return true

            postBody.put("token", authCode)

            sendRequest(
                buildRequestUrl(
                    "http://",
                    amberIp,
                    "80",
                    "/api/auth/unauth"
                ),
                postBody,
                "POST",
                JSONObject(),
                DEFAULT_TIMEOUT
            )
            return true
        }
    }
}
