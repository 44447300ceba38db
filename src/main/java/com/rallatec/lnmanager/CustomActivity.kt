package com.rallatec.lnmanager

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View

import com.rallatec.lnmanager.installingUtilities.Event
import com.rallatec.lnmanager.installingUtilities.EventObserver
import com.rallatec.lnmanager.installingUtilities.NetworkLossEvent

/**
 * Base activity that tracks at most one common dialog and one loading dialog, and shows the
 * network change alert whenever a network loss event arrives.
 */
abstract class CustomActivity : AppCompatActivity(), DialogOwner {
    companion object {
        private const val REQUEST_ACCESS_LOCATION = 1
    }

    /**
     * Holds only the most recently shown dialog, so each show call replaces this reference. Being
     * lateinit, it must be checked with isInitialized before it is read.
     */
    lateinit var commonDialog: CustomDialog
    lateinit var loadingDialog: Dialog
    override val currentContext: Context
        get() = this

    /**
     * checks for permissions and starts observing for Network Loss
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 29 and up asks for fine location, API 27 to 28 asks for coarse, and older versions
        // ask for nothing. Unlike CustomFragment, this runs on every onCreate, including
        // recreation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS_LOCATION)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_ACCESS_LOCATION)
        }
        // The activity is the owner of this observer, and a new observer is registered on each
        // onCreate.
        NetworkLossEvent.observe(this, object : EventObserver<String>() {
            override fun onEventTriggered(event: Event<String>) {
                this@CustomActivity.onNetworkLoss(event)
            }
        })

    }

    /**
     * dismisses the dialogs then destroys the view
     */
    override fun onDestroy() {
        // Dismissed before super.onDestroy so the dialogs' windows do not outlive the activity.
        dismissCommonDialog()
        dismissLoadingDialog()
        super.onDestroy()
    }

    /**
     * Checks if the app is granted permission
     * @param permission permission to be checked
     * @param requestCode the requestCode to be used if the permission is not given
     */
    protected open fun checkPermission(permission: String, requestCode: Int) {
        // In this class it is only called on API 27 and up, where the platform requestPermissions
        // is available.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(permission), requestCode)

    }


    /**
     * Determines if permission was granted and does the appropriate action
     * @param requestCode the code based with requesting permission
     * @param permissions list of permissions accepted by user
     * @param grantResults list of permissions states returned by app
     */
    @Suppress("RedundantOverride")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested per call, so only grantResults[0] is checked. An empty
        // array means the request was interrupted before the user answered.
        when (requestCode) {
            REQUEST_ACCESS_LOCATION -> when {
                grantResults.isEmpty() -> {
                    debugMsg(Log.WARN, "${this.javaClass.simpleName}: location permission canceled")
                }
                grantResults[0] == PackageManager.PERMISSION_GRANTED ->
                    debugMsg(Log.DEBUG, "${this.javaClass.simpleName}: location permission granted")
                else -> {
                    debugMsg(Log.WARN, "${this.javaClass.simpleName}: location permission denied")
                }
            }
        }
    }

    protected open fun onNetworkLoss(event: Event<String>) {
        handleNetworkLoss(event)
    }

    /**
     * do action when a network loss event is received
     * @param event network loss event details
     */
    protected open fun handleNetworkLoss(event: Event<String>) {
        // Returns null once the content has been handled; in that case nothing is logged or shown.
        event.getContentIfNotHandled()?.let {
            debugMsg(Log.WARN, "${this.javaClass.simpleName}: $it")
            val networkChangeTitle = getString(R.string.ambermanager_all_network_change_title)
            val networkChangeMsg = getString(R.string.ambermanager_all_network_change)
            // HIGH replaces a showing LOW or NORMAL dialog, but a showing HIGH one stays and this
            // alert is dropped.
            showAlertDialog(networkChangeTitle, networkChangeMsg, priority = CustomDialog.Priority.HIGH)
        }
    }

    override fun dismissCommonDialog() {
        // Reading an uninitialized lateinit throws, so this guard is needed before the first
        // dialog has been shown.
        if (::commonDialog.isInitialized)
            if (commonDialog.isShowing)
                commonDialog.dismiss()
    }

    override fun showAlertDialog(
            title: CharSequence,
            message: CharSequence,
            okListener: View.OnClickListener?,
            okText: CharSequence?,
            cancelListener: View.OnClickListener?,
            cancelText: CharSequence?,
            priority: CustomDialog.Priority): Dialog? {

        // A showing dialog is replaced only by a strictly higher priority. For example, with
        // NORMAL showing, a NORMAL request returns null and a HIGH request dismisses it. A dialog
        // that is no longer showing is always replaced.
        if (::commonDialog.isInitialized && commonDialog.isShowing) {
            if (priority > commonDialog.priority)
                commonDialog.dismiss()
            else
                return null
        }
        commonDialog = CustomDialog(this, priority)
        GeneralFunctionsVariables.showTextWithOkDialog(
                commonDialog,
                title,
                message,
                okListener,
                okText,
                cancelListener,
                cancelText
        )
        // Null from any show call means it was suppressed by a dialog of equal or higher priority.
        return commonDialog
    }

    override fun showInfoDialog(title: CharSequence, message: CharSequence, priority: CustomDialog.Priority): Dialog? {
        if (::commonDialog.isInitialized && commonDialog.isShowing) {
            if (priority > commonDialog.priority)
                commonDialog.dismiss()
            else
                return null
        }
        commonDialog = CustomDialog(this, priority)
        GeneralFunctionsVariables.showInformationDialog(commonDialog, title, message)
        return commonDialog
    }

    /**
     * show a custom dialog
     * @param layout id of the layout xml file
     * @param priority priority with which the dialog is shown
     * @param isCancelable sets if the dialog is cancelable
     * @return dialog that will be displayed
     */
    override fun showCustomDialog(layout: Int, priority: CustomDialog.Priority, isCancelable: Boolean): CustomDialog? {
        if (::commonDialog.isInitialized && commonDialog.isShowing) {
            if (priority > commonDialog.priority) {
                commonDialog.dismiss()
            } else {
                return null
            }
        }
        commonDialog = CustomDialog(this, priority)
        commonDialog.setContentView(layout)
        commonDialog.setCancelable(isCancelable)
        // Content and cancelable are set before show so they apply when the dialog first appears.
        commonDialog.show()
        return commonDialog
    }

    override fun dismissLoadingDialog() {
        if (::loadingDialog.isInitialized && loadingDialog.isShowing)
            loadingDialog.dismiss()
    }

    override fun showLoadingDialog(message: CharSequence) {
        // The old loading dialog is dismissed before its reference is overwritten; otherwise it
        // would stay on screen with nothing able to dismiss it. Loading dialogs ignore
        // commonDialog priorities.
        dismissLoadingDialog()
        loadingDialog = Dialog(this)
        GeneralFunctionsVariables.showLoadingWaitDialog(loadingDialog, message)
    }
}
