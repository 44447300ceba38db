package com.rallatec.lnmanager.installingPages

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import java.lang.ref.WeakReference

/**
 * Shown by AmberRouterActivity when the download server cannot be reached. Retry finishes the
 * activity with RESULT_OK so InstallAmberOsFragment goes on; Cancel finishes it with
 * RESULT_CANCELED so the install gives up.
 */
class NoDownloadServerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.no_download_server_page, container, false)

        GeneralFunctionsVariables.setSupportUrlTextView(
            view.findViewById<TextView>(R.id.support_url), WeakReference(requireContext()))
        view.findViewById<Button>(R.id.retry).setOnClickListener {
            // The result is set before finish() so the caller receives it.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
        view.findViewById<Button>(R.id.cancel).setOnClickListener {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }
        return view
    }
}
