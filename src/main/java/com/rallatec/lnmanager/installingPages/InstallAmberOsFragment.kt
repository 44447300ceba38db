/*
 * Lets the user start an OS install from either a downloadable image or a built-in one, then moves
 * to WaitAndPromoteFragment with the chosen source. When the activity is created, it shows a
 * searching dialog and runs CheckDownloadServerAsyncTask. If the server is available,
 * CompareBuildInVersionAndServerImageAsyncTask runs and reports back through OptionClass with a
 * download URL, a preload keyword and whether to show the choice. If it is not,
 * AmberRouterActivity opens NoDownloadServerFragment for a result: RESULT_OK reruns the
 * comparison, and anything else finishes the activity. The Next button sends whichever value is
 * set, or the checked radio button's value when both are set.
 */
package com.rallatec.lnmanager.installingPages

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterPages.AmberRouterActivity
import com.rallatec.lnmanager.installingUtilities.CheckDownloadServerAsyncTask
import com.rallatec.lnmanager.installingUtilities.CompareBuildInVersionAndServerImageAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class InstallAmberOsFragment : CustomFragment() {
    /**
     * Both stay empty until OptionClass receives them, and the Next button treats an empty value
     * as that source being unavailable.
     */
    private var downloadUrl = ""
    private var preloadKeyword = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.install_amber_os_page, container, false)

        // These lateinit views are set here, before onActivityCreated starts the tasks whose
        // callback reads them.
        installLatestRadioButton = view.findViewById(R.id.radiobutton_install_latest)
        installBuiltinRadioButton = view.findViewById(R.id.radiobutton_install_buildin)
        updateOptionBlock = view.findViewById(R.id.update_option_block)

        GeneralFunctionsVariables.setTwoRadioButtonSwitchBehavior(installLatestRadioButton, installBuiltinRadioButton)
        val next: Button = view.findViewById(R.id.next)
        setNextButtonBehavior(next)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The dialog stays up until showAccordingLayout or the no-server branch closes it.
        showDialog(requireContext().getString(R.string.ambermanager_all_searching))

        val testDownload = object : CheckDownloadServerAsyncTask.ResultCallback {
            override fun onFinish(downloadServerAvailable: Boolean) {
                if (downloadServerAvailable) {
                    CompareBuildInVersionAndServerImageAsyncTask(WeakReference(requireContext()), OptionClass())
                            .executeOnExecutor(Executors.newCachedThreadPool())
                } else {
                    // Closes the searching dialog before leaving for the other activity, since no
                    // option callback will come in this branch.
                    dismissDialog()
                    val intent = Intent(requireContext(), AmberRouterActivity::class.java)
                    intent.putExtra("com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME", "NoDownloadServerFragment")
                    // The result returns to onActivityResult under request code 1.
                    startActivityForResult(intent, REQUEST_CODE_LAUNCH_NO_DOWNLOAD)
                }
            }
        }
        CheckDownloadServerAsyncTask(WeakReference(requireContext()), false, testDownload)
                .executeOnExecutor(Executors.newCachedThreadPool())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_LAUNCH_NO_DOWNLOAD) {
            if (resultCode == Activity.RESULT_OK) {
                // Creates a new dialog and replaces the reference; the earlier one was already
                // closed before the other activity opened.
                showDialog(requireContext().getString(R.string.ambermanager_all_searching))
                CompareBuildInVersionAndServerImageAsyncTask(WeakReference(requireContext()), OptionClass())
                        .executeOnExecutor(Executors.newCachedThreadPool())
            } else {
                // Any result other than RESULT_OK, including a cancel, ends the whole activity.
                requireActivity().finish()
            }
        }
    }

    private fun setNextButtonBehavior(next: Button) {
        next.setOnClickListener {
            val fragment: Fragment = WaitAndPromoteFragment()
            val bundle = Bundle()
            bundle.putSerializable("From Which Page", WaitAndPromoteFragment.FromWhichPage.FROM_INSTALL_OS)

            // pass the download url or the preload keyword to the next fragment, by the checked radio button when both exist
            val preloadKeywordOrDownloadUrl = if (downloadUrl.isEmpty()) {
                preloadKeyword
            } else if (preloadKeyword.isEmpty()) {
                downloadUrl
            } else {
                // The radio buttons matter only here, when both values are non-empty; with one
                // empty, the other is sent whatever is checked.
                if (installLatestRadioButton.isChecked) downloadUrl else preloadKeyword
            }
            // Example: an empty URL with keyword k sends k; a URL u with keyword k and "install
            // latest" checked sends u; if both are empty, an empty string is sent.
            bundle.putString("Firmware Url To Install", preloadKeywordOrDownloadUrl)

            fragment.arguments = bundle
            val manager = requireFragmentManager()

            GeneralFunctionsVariables.goNextFragment(fragment, manager)
        }
    }

    /**
     * Inner, so the comparison task's callback can write the fragment's fields and update its
     * layout.
     */
    private inner class OptionClass : OptionInterface {
        override fun downloadImage(showOption: Boolean, downloadUrl: String,
                                   preloadKeyword: String) {
            this@InstallAmberOsFragment.downloadUrl = downloadUrl
            this@InstallAmberOsFragment.preloadKeyword = preloadKeyword
            showAccordingLayout(showOption)
        }
    }

    private lateinit var installLatestRadioButton: RadioButton
    private lateinit var installBuiltinRadioButton: RadioButton
    private lateinit var updateOptionBlock: RelativeLayout

    private fun showAccordingLayout(showOption: Boolean) {
        updateOptionBlock.visibility = if (showOption) View.VISIBLE else View.GONE

        // view is null once the view is destroyed; the block's visibility is still set above, but
        // the Next button is left alone.
        view?.let {
            if (showOption) {
                val nextParams = it.findViewById<Button>(R.id.next).layoutParams
                        as RelativeLayout.LayoutParams
                // Moves Next from the parent's bottom edge to just below the option block; when
                // the options stay hidden, the inflated layout is kept.
                nextParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                nextParams.addRule(RelativeLayout.BELOW, R.id.update_option_block)
                it.findViewById<Button>(R.id.next).layoutParams = nextParams
                it.findViewById<Button>(R.id.next).text = getString(R.string.ambermanager_all_next)
            }
        }

        // The searching dialog is closed whether or not the options are shown.
        dismissDialog()
    }

    /**
     * Replaced on each showDialog call, and guarded by isInitialized because dismissDialog may run
     * before any dialog exists.
     */
    private lateinit var dialog: Dialog

    private fun showDialog(message: String) {
        dialog = Dialog(requireContext())
        GeneralFunctionsVariables.showLoadingWaitDialog(dialog, message)
    }

    private fun dismissDialog() {
        if (::dialog.isInitialized) {
            GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
        }
    }

    interface OptionInterface {
        fun downloadImage(showOption: Boolean, downloadUrl: String, preloadKeyword: String)
    }

    companion object {
        /**
         * Identifies the NoDownloadServerFragment launch in onActivityResult.
         */
        const val REQUEST_CODE_LAUNCH_NO_DOWNLOAD = 1
    }
}
