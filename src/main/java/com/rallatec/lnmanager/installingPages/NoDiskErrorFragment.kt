/*
 * Error page for the no-disk case, with a support link and a retry button. Retry starts
 * SerialOfDetectionAsyncTask again with this fragment, so a fresh detection pass decides what
 * comes next.
 */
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
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class NoDiskErrorFragment: CustomFragment(){

    private lateinit var retryButton: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.no_disk_error_page, container, false)

        // The context is wrapped in a WeakReference, so the helper does not keep it from being
        // collected.
        GeneralFunctionsVariables.setSupportUrlTextView(
            view.findViewById<TextView>(R.id.support_url), WeakReference(requireContext()))
        this.retryButton = view.findViewById(R.id.retry)
        this.retryButton.setOnClickListener {
            // The fragment is held only weakly, so a running task does not keep a detached page
            // alive. Each tap builds a new cached thread pool and starts a new task.
            SerialOfDetectionAsyncTask(WeakReference(this), false)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
        return view
    }
}
