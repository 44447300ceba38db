package com.rallatec.lnmanager.installingPages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.HealthCheckDiskListAdapter
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Shown when a disk reports "Broken". Arg "Data For Next" is the disk-action JSON, for example
 * {"disk1":"New","disk2":"Broken"}; each disk is listed as "disk1: New".
 */
class RunHealthCheckFragment : CustomFragment() {

    private val disks = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val diskAction = arguments?.getString("Data For Next") ?: return
        try {
            val diskActionJSON = JSONObject(diskAction)
            val keys = diskActionJSON.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                disks.add("$key: ${diskActionJSON.get(key)}")
            }
        } catch (e: JSONException) {
            // Text that does not parse leaves the list empty.
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.run_health_check_page, container, false)

        GeneralFunctionsVariables.setSupportUrlTextView(
            view.findViewById<TextView>(R.id.support_url), WeakReference(requireContext()))
        view.findViewById<ListView>(R.id.disk_list).adapter =
            HealthCheckDiskListAdapter(requireContext(), R.layout.health_check_disk_list_element, disks)
        view.findViewById<Button>(R.id.retry).setOnClickListener {
            SerialOfDetectionAsyncTask(WeakReference(this), false)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
        // Going on leads through the overwrite page (its checkbox and warning) to the license.
        view.findViewById<Button>(R.id.next).setOnClickListener {
            GeneralFunctionsVariables.goNextFragment(OverwriteAndInstallFragment(), requireFragmentManager())
        }
        return view
    }
}
