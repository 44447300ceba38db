package com.rallatec.lnmanager.installingPages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.RebootAmberAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Shown when the init reason is 1002 (arg "Data For Next"): the device can be rebooted, or the OS
 * can be loaded again through the install flow.
 */
class RebootOrReloadFragment : CustomFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.reboot_or_reload_page, container, false)

        GeneralFunctionsVariables.setSupportUrlTextView(
            view.findViewById<TextView>(R.id.support_url), WeakReference(requireContext()))
        view.findViewById<Button>(R.id.reboot).setOnClickListener {
            RebootAmberAsyncTask(WeakReference(requireContext()), WeakReference(requireActivity()))
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
        // Going on leads through the overwrite page (its checkbox and warning) to the license.
        view.findViewById<Button>(R.id.reload).setOnClickListener {
            GeneralFunctionsVariables.goNextFragment(OverwriteAndInstallFragment(), requireFragmentManager())
        }
        return view
    }
}
