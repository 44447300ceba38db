/*
 * Shows the installation failure page, filling the error passed in "Installation Fail Result
 * Message" into a localized template. Its Retry button restarts the detection sequence through
 * SerialOfDetectionAsyncTask, with this fragment as the dialog owner.
 */
package com.rallatec.lnmanager.installingPages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.SerialOfDetectionAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class InstallationFailFragment : CustomFragment() {

    /**
     * Stays empty when the argument is missing, so the template then shows nothing in place of the
     * error.
     */
    private var installFailtMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resultMessage = arguments?.getString("Installation Fail Result Message")
        if (resultMessage != null) {
            installFailtMessage = resultMessage
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.installation_fail_page, container, false)
        GeneralFunctionsVariables.setSupportUrlTextView(view.findViewById(R.id.support_url), WeakReference(requireContext()))

        // Uses a plain text replace, not string formatting, so every "%error" token is replaced
        // and other format characters are left unchanged.
        val failInstallMessage = requireContext().getString(R.string.ambermanager_installation_fail_error)
                .replace("%error", installFailtMessage)
        view.findViewById<TextView>(R.id.error).text = failInstallMessage

        view.findViewById<Button>(R.id.retry).setOnClickListener {
            // Passes only a weak reference, so a running task does not keep the fragment alive.
            val weakThis = WeakReference<DialogOwner>(this)
            SerialOfDetectionAsyncTask(weakThis, false).executeOnExecutor(Executors.newCachedThreadPool())
        }
        return view
    }
}
