/*
 * Shows the storage dashboard: onCreateView binds the views and click handlers, then
 * onActivityCreated gets a SystemTabViewModel and observes its values and the getSystemInfo
 * result, with a loading dialog until that result arrives. The unread notification count comes
 * from a separate async task that calls setNotificationNumber, and the cloud server address is
 * fetched only while it is empty. The users, notification and OS version pages are opened for a
 * result, and onActivityResult refreshes the data or closes the activity. onCreateView must run
 * before onActivityCreated, because every observer and callback writes into the lateinit views.
 */
package com.rallatec.lnmanager.advancedPages

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.rallatec.lnmanager.AdvancedSettingsActivity
import com.rallatec.lnmanager.CustomChildFragment
import com.rallatec.lnmanager.InitializationCompleteActivity
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedUtilities.NotificationInterface
import com.rallatec.lnmanager.advancedUtilities.SystemInfoInterface
import com.rallatec.lnmanager.advancedUtilities.SystemTabViewModel
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import com.rallatec.lnmanager.initialUtilities.GetCloudUrlInterface

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * System dashboard, opened by LoginStorageFragment after the admin login. It shows what
 * SystemTabViewModel fetches, the unread notification count, and opens the users, notification
 * and OS version pages.
 */
class SystemTabFragment : CustomChildFragment(), SystemInfoInterface, NotificationInterface {
    /**
     * Only onActivityResult reads these codes to tell which page returned, so each value must
     * differ from the others.
     */
    companion object {
        private const val REQUEST_CODE_USER = 1
        private const val REQUEST_CODE_NOTIFICATION = 2
        private const val REQUEST_CODE_OS_VERSION = 3
    }

    /**
     * Set in onActivityCreated from ViewModelProviders keyed to this fragment; any use before that
     * throws.
     */
    private lateinit var viewModel: SystemTabViewModel

    /**
     * All views are filled in onCreateView; the observers reach them only while the view lifecycle
     * is active.
     */
    private lateinit var titleMoreIcon: ImageView
    private lateinit var healthText: TextView
    private lateinit var uptimeText: TextView
    private lateinit var osVersionText: TextView
    private lateinit var newVersionText: TextView
    private lateinit var ipText: TextView
    private lateinit var usersText: TextView
    private lateinit var cloudAdminText: TextView
    private lateinit var cloudAssociationText: TextView
    private lateinit var spaceText: TextView
    private lateinit var notificationNumberText: TextView

    private lateinit var itemOsVersion: View
    private lateinit var itemUsers: View
    private lateinit var itemNotification: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.advanced_system_tab, container, false)

        titleMoreIcon = rootView.findViewById(R.id.image_system_tab_title_more)
        healthText = rootView.findViewById(R.id.system_health)
        uptimeText = rootView.findViewById(R.id.system_uptime)
        osVersionText = rootView.findViewById(R.id.system_os_version)
        newVersionText = rootView.findViewById(R.id.system_os_new_version)
        ipText = rootView.findViewById(R.id.system_ip)
        usersText = rootView.findViewById(R.id.system_users)
        cloudAdminText = rootView.findViewById(R.id.system_cloud_admin)
        cloudAssociationText = rootView.findViewById(R.id.system_cloud_association)
        spaceText = rootView.findViewById(R.id.system_space)
        notificationNumberText = rootView.findViewById(R.id.system_notification_number)

        itemOsVersion = rootView.findViewById(R.id.system_os_version_block)
        itemUsers = rootView.findViewById(R.id.system_users_block)
        itemNotification = rootView.findViewById(R.id.system_notification_block)

        // The drawer belongs to AdvancedSettingsActivity, so a click does nothing under any other
        // host.
        titleMoreIcon.setOnClickListener {
            if (activity is AdvancedSettingsActivity) {
                (activity as AdvancedSettingsActivity).openDrawer()
            }
        }

        itemUsers.setOnClickListener {
            getCloudUrl() // again if the first try failed: the users page needs it
            // The cloud URL fetch runs in the background, so the users page can open before the
            // address has arrived.
            openUserPage()
        }

        // The notification page is opened for a result only so that onActivityResult reloads the
        // count on return, whatever result code it sets.
        itemNotification.setOnClickListener {
            Intent(requireContext(), NotificationActivity::class.java).apply {
                startActivityForResult(this, REQUEST_CODE_NOTIFICATION)
            }
        }

        // Only a RESULT_OK from this page is acted on; see onActivityResult.
        itemOsVersion.setOnClickListener {
            Intent(requireContext(), OsVersionActivity::class.java).apply {
                startActivityForResult(this, REQUEST_CODE_OS_VERSION)
            }
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // observeSystemInfo needs both the view model and viewLifecycleOwner, which exists at this
        // point because the view has been created.
        viewModel = ViewModelProviders.of(this).get(SystemTabViewModel::class.java)
        observeSystemInfo()

        // getSystemInfo always hands back the same result holder, so it is observed only here and
        // later refreshes just start the fetch again.
        showLoadingDialog(getString(R.string.ambermanager_loading_please_wait))
        // A null result is treated as a failure, because only true counts as success.
        viewModel.getSystemInfo().observe(viewLifecycleOwner, Observer { success ->
            onSystemInfoResult(success == true)
        })

        // The count and the cloud URL are fetched alongside the system info, each on its own new
        // thread pool, and their callbacks arrive in no fixed order.
        getNotificationNumber()
        getCloudUrl()

        // InitializationCompleteActivity's user block asks for the users page once.
        if (AdvancedSettingsActivity.wantedFunctionFromCompletePage
            == InitializationCompleteActivity.WantedFunctionInAdvancedPage.USER) {
            // The request is cleared before the page opens, so creating this fragment again later
            // does not open the users page a second time.
            AdvancedSettingsActivity.wantedFunctionFromCompletePage = null
            openUserPage()
        }
    }

    /**
     * The observers are bound to the view lifecycle, so they stop when the view is destroyed, and
     * a new view that observes again gets the latest stored values. A null value clears the text
     * or falls back to a no-value string.
     */
    private fun observeSystemInfo() {
        val owner = viewLifecycleOwner
        viewModel.systemHealth.observe(owner, Observer { setHealthText(it) })
        viewModel.systemUptime.observe(owner, Observer { uptimeText.text = it ?: "" })
        viewModel.osVersion.observe(owner, Observer { osVersionText.text = it ?: "" })
        viewModel.storageIp.observe(owner, Observer { ipText.text = it ?: "" })
        viewModel.amberUsers.observe(owner, Observer { setUsers(it ?: "") })
        viewModel.cloudAdmin.observe(owner, Observer { setCloudAdmin(it ?: "") })
        // Both null and false are shown as not associated.
        viewModel.cloudAssociated.observe(owner, Observer {
            cloudAssociationText.text = getString(
                if (it == true) R.string.system_tab_cloud_associated
                else R.string.system_tab_cloud_not_associated
            )
        })
        // Both space values go through showSpace, which writes nothing until both are known, so
        // either one may arrive first.
        viewModel.totalSpace.observe(owner, Observer { showSpace() })
        viewModel.usedSpace.observe(owner, Observer { showSpace() })
        viewModel.upgradeAvailable.observe(owner, Observer {
            newVersionText.visibility = if (it == true) View.VISIBLE else View.GONE
        })
    }

    /**
     * Starts the fetch again without observing again; the observer added in onActivityCreated
     * reports the result and dismisses this dialog.
     */
    private fun loadSystemInfo() {
        showLoadingDialog(getString(R.string.ambermanager_loading_please_wait))
        viewModel.getSystemInfo()
    }

    /**
     * The fetch chain stops at its first failing step, so on failure the cloud admin is asked for
     * on its own: the users page relies on it.
     */
    private fun onSystemInfoResult(success: Boolean) {
        // The dialog is dismissed on success and on failure alike.
        dismissLoadingDialog()
        if (!success) {
            debugMsg(Log.WARN, "SystemTabFragment: getting the system info failed")
            viewModel.checkCloudAdmin()
            showAlertDialog(
                getString(R.string.ambermanager_all_error_title),
                getString(R.string.ambermanager_all_try_again),
                View.OnClickListener { loadSystemInfo() },
                getString(R.string.ambermanager_all_retry),
                null,
                getString(R.string.system_tab_close)
            )
        }
    }

    /**
     * For example, used 5000000000 and total 2000000000000 replace %used and %total in the
     * template; if either value is null, the previous text stays.
     */
    private fun showSpace() {
        val used = viewModel.usedSpace.value
        val total = viewModel.totalSpace.value
        if (used != null && total != null) {
            spaceText.text = getString(R.string.system_tab_space_value)
                .replace("%used", used.toString())
                .replace("%total", total.toString())
        }
    }

    /**
     * The task gets the context only through a weak reference and reports to this fragment through
     * NotificationInterface.
     */
    private fun getNotificationNumber() {
        SystemTabViewModel.GetNotificationNumberAsyncTask(WeakReference<Context>(requireContext()), this)
            .executeOnExecutor(Executors.newCachedThreadPool())
    }

    /**
     * The cloud-admin jobs of the users page build their links from cloudServerAddress, which is
     * otherwise filled only in the wizard. Runs on creation and on each entry to the users page.
     */
    private fun getCloudUrl() {
        // Once the address is non-empty, no request is made, so repeated calls cost nothing.
        if (CloudRelateFunctionsAndVariables.CloudAddress.cloudServerAddress.isEmpty()) {
            CloudRelateFunctionsAndVariables
                .GetCloudUrlAsyncTask(WeakReference<Context?>(requireContext()), GetCloudUrlCallback())
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    private fun openUserPage() {
        Intent(requireContext(), UserActivity::class.java).apply {
            startActivityForResult(this, REQUEST_CODE_USER)
        }
    }

    /**
     * Any other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The users page returns no result; users and the cloud admin may have changed.
            REQUEST_CODE_USER -> loadSystemInfo()
            REQUEST_CODE_NOTIFICATION -> getNotificationNumber()
            REQUEST_CODE_OS_VERSION -> {
                // RESULT_OK means the upgrade has started and the storage restarts, so, as after
                // a reboot, the user goes back to the list.
                if (resultCode == Activity.RESULT_OK) {
                    debugMsg(Log.INFO, "SystemTabFragment: OS upgrade started")
                    // activity is null if the fragment is already detached, in which case nothing
                    // is finished.
                    activity?.finish()
                }
            }
        }
    }

    /**
     * For example, a level of 0 is shown as "Level 0", which is the template with %level replaced
     * by "0".
     */
    override fun setHealthText(systemHealth: Int?) {
        healthText.text = if (systemHealth == null) {
            getString(R.string.system_tab_no_value)
        } else {
            getString(R.string.system_tab_health_level).replace("%level", systemHealth.toString())
        }
    }

    /**
     * Also keeps AdvancedSettingsActivity's cloud admin, which the users page reads.
     */
    override fun setCloudAdmin(cloudAdmin: String) {
        // An empty admin is stored as well, so the users page sees that there is none.
        AdvancedSettingsActivity.AmberCloudAdmin = cloudAdmin
        cloudAdminText.text = if (cloudAdmin.isEmpty()) getString(R.string.system_tab_cloud_admin_none) else cloudAdmin
    }

    /**
     * The value is shown exactly as the view model delivers it.
     */
    override fun setUsers(number: String) {
        usersText.text = number
    }

    /**
     * Called from onPostExecute, possibly after the view is gone; it touches no context.
     */
    override fun setNotificationNumber(count: Int) {
        notificationNumberText.text = count.toString()
    }

    /**
     * The callback only logs the address; it does not store it.
     */
    private inner class GetCloudUrlCallback : GetCloudUrlInterface {
        override fun onGetUrl(cloudUrl: String) {
            debugMsg(Log.DEBUG, "SystemTabFragment: cloud server $cloudUrl")
        }
    }
}
