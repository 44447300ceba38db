/*
 * Shows a waiting page while either a storage volume is created or a firmware image is downloaded
 * and installed, and rotates promotional pages in a ViewPager meanwhile. onCreate reads the
 * arguments to choose the mode, and onCreateView binds the views and reveals the block for that
 * mode, so onCreate must run first. onActivityCreated starts the background tasks, and their
 * callbacks then update the progress views, move on to the next step, or show a failure. In
 * install mode a self-reposting runnable on the handler shows elapsed minutes. onDestroyView stops
 * the timer, the handler callbacks and any running task.
 */
package com.rallatec.lnmanager.installingPages

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.DialogOwner
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.InitWizardActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.SetGlobalIdentityAndCreateVolumeAsyncTask
import com.rallatec.lnmanager.installingUtilities.DownloadImageBlockingAsyncTask
import com.rallatec.lnmanager.installingUtilities.InstallAmberImageAsyncTask
import com.rallatec.lnmanager.installingUtilities.WaitAndPromotePagerAdapter

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

class WaitAndPromoteFragment : CustomFragment() {
    /**
     * Paired with onDestroyView, which cancels it.
     */
    private  lateinit var timer : Timer
    /**
     * A Handler built with no Looper uses the Looper of the thread that constructs the fragment,
     * and it runs TimeCounterRunnable there.
     */
    private  val handler : Handler = Handler()
    /**
     * Set only in FROM_INSTALL_OS mode; in the other modes the empty string is what the download
     * task receives.
     */
    private  var targetUrl : String = ""
    /**
     * Both task fields are kept so onDestroyView can cancel them; the download task stays null
     * when an installation is resumed or in volume mode.
     */
    private  var installAmberImageAsyncTask : InstallAmberImageAsyncTask? = null
    private  var downloadImageBlockingAsyncTask : DownloadImageBlockingAsyncTask? = null

    private  lateinit var viewPager : ViewPager
    private  lateinit var installHorizontalProgressBlock : RelativeLayout
    private  lateinit var statusBlock : LinearLayout
    private  lateinit var statusText : TextView
    private  lateinit var warningText : TextView
    /**
     * True when the arguments carry "Data For Next"; the download is then skipped and only the
     * install task runs.
     */
    private  var isResumeInstallation : Boolean = false

    /**
     * Null when there are no arguments or the value is not this enum; null is handled like the
     * install modes, because only FROM_CREATING_VOLUME is tested.
     */
    private  var fromWhichPage : FromWhichPage? = null
    /**
     * These four progress views are bound only in the install branch of showCorrespondLayout; in
     * volume mode they stay uninitialised.
     */
    private  lateinit var imageInstallHorizontalProgressBar : ProgressBar
    private  lateinit var imageInstallingText : TextView
    private  lateinit var imageInstallPercentText : TextView
    private  lateinit var elapsedTime : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isResumeInstallation = it.containsKey("Data For Next")

            // The safe cast yields null instead of throwing when the key is missing or holds
            // another type.
            fromWhichPage = it.getSerializable("From Which Page") as? FromWhichPage
            if (fromWhichPage == FromWhichPage.FROM_INSTALL_OS) { // install OS
                targetUrl = it.getString("Firmware Url To Install") ?: ""
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.wait_and_promote_page, container,
                                 false)

        statusBlock = v.findViewById(R.id.status_block)
        statusText = v.findViewById(R.id.status_text)
        warningText = v.findViewById(R.id.warning_text)
        installHorizontalProgressBlock = v.findViewById(R.id.install_horizontal_progress_block)
        elapsedTime = v.findViewById(R.id.elasped_time)

        // Must follow the bindings above, because it sets the visibility of statusBlock and
        // installHorizontalProgressBlock.
        showCorrespondLayout(v)
        startPromotePager(v)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val data = arguments
        // The volume task needs the argument Bundle, so with null arguments even
        // FROM_CREATING_VOLUME falls through to the install path.
        if (fromWhichPage == FromWhichPage.FROM_CREATING_VOLUME && data != null) {
            val weakContext = WeakReference(requireContext())
            val setInitializationInterface = SetInitializationCallback()
            SetGlobalIdentityAndCreateVolumeAsyncTask(weakContext, data,
                                                      setInitializationInterface).executeOnExecutor(
                    Executors.newCachedThreadPool())
        }
        else {
            // On a fresh install the download and the install task are both started; on resume the
            // download step is skipped.
            if (!isResumeInstallation) {
                val weakContext = WeakReference(requireContext())
                downloadImageBlockingAsyncTask = DownloadImageBlockingAsyncTask(
                        weakContext, targetUrl,
                        DownloadImgBlockingCallback()).apply {
                    executeOnExecutor(Executors.newCachedThreadPool())
                }
            }

            val weakContext = WeakReference(requireContext())
            // Each executeOnExecutor call here creates its own cached pool, so the install task
            // runs alongside the download instead of queuing behind it.
            installAmberImageAsyncTask = InstallAmberImageAsyncTask(
                weakContext,
                UpdateProgressCallback(WeakReference(requireContext()))
            ).apply {
                executeOnExecutor(Executors.newCachedThreadPool())
            }

            // Posted at once with the current time, so the first text shows 0 minutes.
            handler.post(TimeCounterRunnable(elapsedTime, SystemClock.uptimeMillis()))
        }
    }

    private fun startPromotePager(v : View) {
        viewPager = v.findViewById(R.id.view_pager)
        viewPager.adapter = WaitAndPromotePagerAdapter(requireFragmentManager())

        // The first switch comes 7 s after start, then one every 7 s. Each view gets a new Timer,
        // because onDestroyView cancels the old one and a cancelled Timer can't be rescheduled.
        timer = Timer()
        timer.scheduleAtFixedRate(PromoteImagesSwitch(), GeneralFunctionsVariables.PAGE_TRANSFER_CYCLE, GeneralFunctionsVariables.PAGE_TRANSFER_CYCLE)
    }

    private fun showCorrespondLayout(v : View) {
        if (fromWhichPage == FromWhichPage.FROM_CREATING_VOLUME) {
            statusBlock.visibility = View.VISIBLE
        }
        else {
            installHorizontalProgressBlock.visibility = View.VISIBLE

            imageInstallHorizontalProgressBar = v.findViewById(R.id.firmware_installing_horizontal_progressbar)
            imageInstallingText = v.findViewById(R.id.firmware_installing_text)
            imageInstallPercentText = v.findViewById(R.id.firmware_installing_percent)
        }
    }

    /**
     * commitAllowingStateLoss does not throw when a task callback arrives after the host has saved
     * its state.
     */
    private fun removeFragmentItself() {
        requireFragmentManager().beginTransaction().remove(this)
            .commitAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        timer.cancel()
        // A null token removes every pending callback and message, which stops TimeCounterRunnable
        // from reposting.
        handler.removeCallbacksAndMessages(null)

        // Only a RUNNING task is cancelled; a finished or pending one is left as is.
        if (installAmberImageAsyncTask != null) {
            if (installAmberImageAsyncTask!!.status == AsyncTask.Status.RUNNING) {
                installAmberImageAsyncTask!!.setIsExisted(false)
                installAmberImageAsyncTask!!.cancel(true)
            }
        }

        if (downloadImageBlockingAsyncTask != null) {
            if (downloadImageBlockingAsyncTask!!.status == AsyncTask.Status.RUNNING) {
                downloadImageBlockingAsyncTask!!.setIsExisted(false)
                downloadImageBlockingAsyncTask!!.cancel(true)
            }
        }
    }

    /**
     * Error types 0 and 1 share the naming explanation; any other code, for example 2, shows the
     * unknown-error message.
     */
    fun showCreatingNameOrSetupStorageFailDialog(errorType : Int) {
        val title : String = getString(R.string.ambermanager_all_information)
        val message =
            if (errorType == 0 || errorType == 1)
                getString(R.string.ambermanager_naming_amber_fail_explanation)
            else
                getString(R.string.ambermanager_dialogc_unknown)

        // The page goes when the user closes the dialog: removing it dismisses its dialogs.
        showAlertDialog(title, message, View.OnClickListener { removeFragmentItself() })
    }

    /**
     * TimerTask runs on the Timer's thread, so the page change is posted to the UI thread; the
     * modulo cycles the index 0, 1, 2, 0.
     */
    private inner class PromoteImagesSwitch : TimerTask() {
        override fun run() {
            requireActivity().runOnUiThread {
                viewPager.currentItem = (viewPager.currentItem + 1) % 3
            }
        }
    }

    private inner class TimeCounterRunnable(private val elapsedTime: TextView,
                                            private val startTime: Long) : Runnable {
        override fun run() {
            // millis is negative and is negated below; e.g. started at 10000 ms and now 190000 ms
            // gives -180000, so 3 minutes. Integer division rounds down, so 119 s shows 1.
            val millis = startTime - SystemClock.uptimeMillis()
            val passedMinute = (-millis/(1000 * 60)).toInt()

            elapsedTime.text = passedMinute.toString() + " " +
                                requireContext().getString(R.string.ambermanager_all_process_elapsed)

            // Reposts every DOWNLOAD_TIMER_INTERVAL until onDestroyView clears the handler.
            handler.postDelayed(this, DOWNLOAD_TIMER_INTERVAL)
        }
    }

    private inner class SetInitializationCallback: SetInitializationInterface {
        /**
         * Skipped when the fragment is detached; the cast requires the host to be
         * InitWizardActivity, and initStep is set before the steps fragment is shown.
         */
        override fun onSuccess() {
            if (context != null) {
                InitWizardActivity.InitializationStep.initStep = 2
                (context as InitWizardActivity).showStepsFragment()
                removeFragmentItself()
            }
        }

        /**
         * Any errorCode is forwarded; showCreatingNameOrSetupStorageFailDialog maps it to a
         * message.
         */
        override fun onFail(errorCode : Int) {
            if (context != null) {
                showCreatingNameOrSetupStorageFailDialog(errorCode)
            }
        }

        override fun setStatusTextInDialog(text: String) {
            statusText.text = text
        }
    }


    /*****************************************************************
     *         Interface Implements Class for WaitAndPromote          *
     *****************************************************************/
    interface SetInitializationInterface {
        fun onSuccess()
        fun onFail(errorCode : Int)
        fun setStatusTextInDialog(text : String)
    }

    /**
     * On a download failure it cancels the install task, then replaces this page with
     * InstallationFailFragment carrying the error text.
     */
    inner class DownloadImgBlockingCallback : DownloadImgCallback {
        override fun goInstallResultFragmentWithFail(errorMessage: String) {
            installAmberImageAsyncTask!!.cancel(true)

            val installationFailFragment = InstallationFailFragment()
            val data = Bundle()
            data.putString("Installation Fail Result Message", errorMessage)
            installationFailFragment.arguments = data

            GeneralFunctionsVariables.goNextFragment(installationFailFragment,
                                                     requireFragmentManager(), true)
        }
    }

    inner class UpdateProgressCallback(private val weakContext: WeakReference<Context>) : UpdateProgressInterface {
        /**
         * Does nothing once the context has been collected; a NullPointerException while setting
         * the progress views is logged, not rethrown.
         */
        override fun updateInstallStatus(statusStringId: Int, percent: Int) {
            weakContext.get()?.let { context ->
                imageInstallingText.text = context.getString(statusStringId)

                try {
                    imageInstallHorizontalProgressBar.progress = percent
                    imageInstallPercentText.text = context.getString(R.string.custom_percent, percent)
                }
                catch (e: NullPointerException) {
                    debugMsg("NullPointerException at progress update callback updateProgress")
                }
            }
        }

        /**
         * A fresh install (upgrade false) asks the next activity for auto login, an upgrade does
         * not; finishing the activity keeps the user from returning to this page.
         */
        override fun goNextActivityWithSuccess(upgrade: Boolean) {
            val intent = Intent()
            val extras = Bundle()
            extras.putBoolean("Is Auto Login After Installation", !upgrade)
            intent.putExtras(extras)

            intent.setClass(requireActivity(), AdvancedSettingsActivity::class.java)
            startActivity(intent)
            requireActivity().finish()
        }

        /**
         * Replaces the progress bar block with the status block and hides the warning, so only the
         * given status text shows.
         */
        override fun updateRebootLayout(statusStringId : Int) {
            installHorizontalProgressBlock.visibility = View.GONE
            statusBlock.visibility = View.VISIBLE
            warningText.visibility = View.GONE;
            statusText.text = getString(statusStringId)
        }
    }

    interface DownloadImgCallback {
        fun goInstallResultFragmentWithFail(errorMessage : String)
    }

    interface UpdateProgressInterface {
        fun goNextActivityWithSuccess(upgrade : Boolean)
        fun updateInstallStatus(statusStringId : Int, percent : Int)
        fun updateRebootLayout(statusStringId : Int)
    }

    /**
     * Passed as a Serializable under "From Which Page"; FROM_AMBER_LIST gets the install layout,
     * but targetUrl stays empty for it.
     */
    enum class FromWhichPage {
        FROM_AMBER_LIST, FROM_INSTALL_OS, FROM_CREATING_VOLUME
    }

    companion object {
        /**
         * 60000 ms is one minute, matching the minute count shown by TimeCounterRunnable.
         */
        const val DOWNLOAD_TIMER_INTERVAL : Long = 60000
    }
}
