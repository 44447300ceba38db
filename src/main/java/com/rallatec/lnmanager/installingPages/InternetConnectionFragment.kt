/*
 * Shows the internet connection page, whose Continue button starts LoaderDetectionAsyncTask to go
 * on with setup.
 */
package com.rallatec.lnmanager.installingPages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.LoaderDetectionAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class InternetConnectionFragment : CustomFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.internet_connection_page, container, false)

        view.findViewById<Button>(R.id.continue_to_setup).setOnClickListener {
            // Each tap starts a separate task on a new cached thread pool, passing a weak
            // reference to the context and false as its flag.
            LoaderDetectionAsyncTask(WeakReference(requireContext()), false)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }

        return view
    }
}
