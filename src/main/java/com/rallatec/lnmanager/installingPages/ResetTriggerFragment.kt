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
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Shown when the disk holds an installed OS and the device was not reset into the loader
 * (CONTAIN_EXISTED_OS). Retry runs the detection again after the reset; Reboot starts the
 * installed OS.
 */
class ResetTriggerFragment : CustomFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.reset_trigger_page, container, false)

        GeneralFunctionsVariables.setSupportUrlTextView(
            view.findViewById<TextView>(R.id.support_url), WeakReference(requireContext()))
        view.findViewById<Button>(R.id.retry).setOnClickListener {
            SerialOfDetectionAsyncTask(WeakReference(this), false)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
        view.findViewById<Button>(R.id.reboot).setOnClickListener {
            RebootAmberAsyncTask(WeakReference(requireContext()), WeakReference(requireActivity()))
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
        return view
    }
}
