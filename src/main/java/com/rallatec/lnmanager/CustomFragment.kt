package com.rallatec.lnmanager

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View

import com.rallatec.lnmanager.installingUtilities.Event
import com.rallatec.lnmanager.installingUtilities.EventObserver
import com.rallatec.lnmanager.installingUtilities.NetworkLossEvent

/**
 * Fragment counterpart of CustomActivity; its dialogs are built on the host activity.
 */
abstract class CustomFragment : Fragment(), DialogOwner {
    lateinit var commonDialog: CustomDialog
    lateinit var loadingDialog: Dialog

    /**
     * Null while the fragment is not attached.
     */
    override val currentContext: Context?
        get() = this.context

    /**
     * start observing for Network Loss after this fragment's activity is created
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is the owner of this observer, which is registered each time the activity
        // is created.
        NetworkLossEvent.observe(this, object : EventObserver<String>() {
            override fun onEventTriggered(event: Event<String>) {
                this@CustomFragment.onNetworkLoss(event)
            }
        })
    }

    /**
     * checks for permissions
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request is made only on first creation (savedInstanceState is null), not when the
        // fragment is restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && savedInstanceState == null) {
            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS_LOCATION)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && savedInstanceState == null) {
            checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_ACCESS_LOCATION)
        }
    }

    /**
     * dismisses the dialogs then destroys views related to this fragment
     */
    override fun onDestroyView() {
        // Dialogs are tied to the fragment's view, so they are dismissed before that view is
        // destroyed.
        dismissCommonDialog()
        dismissLoadingDialog()
        super.onDestroyView()
    }

    /**
     * Checks if the app is granted permission
     * @param permission permission to be checked
     * @param requestCode the code based with requesting permission
     */
    protected open fun checkPermission(permission: String, requestCode: Int) {
        // Skipped entirely while detached. Fragment.requestPermissions delivers the result to this
        // fragment's onRequestPermissionsResult.
        activity?.let {
            if (ContextCompat.checkSelfPermission(it, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(permission), requestCode)
            }
        }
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
        // As in CustomActivity, one permission is requested per call, so only grantResults[0] is
        // checked; an empty array means the request was interrupted.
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

    /**
     * child fragments can override this to decide what to do with network loss
     * @param event the Network Loss Event that triggered this
     */
    protected open fun onNetworkLoss(event: Event<String>) {
        handleNetworkLoss(event)
    }

    /**
     * shows the network change alert for an unhandled network loss event
     * @param event the Network Loss Event that triggered this
     */
    protected open fun handleNetworkLoss(event: Event<String>) {
        // Null once handled, so an event already consumed by another observer shows nothing.
        event.getContentIfNotHandled()?.let {
            debugMsg(Log.WARN, "${this.javaClass.simpleName}: $it")
            val networkChangeTitle = getString(R.string.ambermanager_all_network_change_title)
            val networkChangeMsg = getString(R.string.ambermanager_all_network_change)
            showAlertDialog(networkChangeTitle, networkChangeMsg, priority = CustomDialog.Priority.HIGH)
        }

    }

    override fun dismissCommonDialog() {
        if (::commonDialog.isInitialized && commonDialog.isShowing) commonDialog.dismiss()
    }

    override fun showAlertDialog(
            title: CharSequence,
            message: CharSequence,
            okListener: View.OnClickListener?,
            okText: CharSequence?,
            cancelListener: View.OnClickListener?,
            cancelText: CharSequence?,
            priority: CustomDialog.Priority): Dialog? {

        // Shown only if priority is strictly higher than that of the showing dialog; otherwise
        // null is returned and the existing dialog stays.
        if (::commonDialog.isInitialized && commonDialog.isShowing) {
            if (priority > commonDialog.priority)
                commonDialog.dismiss()
            else
                return null
        }

        // requireActivity throws IllegalStateException while detached; unlike showLoadingDialog,
        // this is not caught here.
        commonDialog = CustomDialog(requireActivity(), priority)

        GeneralFunctionsVariables.showTextWithOkDialog(
                commonDialog,
                title,
                message,
                okListener,
                okText,
                cancelListener,
                cancelText
        )
        return commonDialog
    }

    override fun showInfoDialog(title: CharSequence, message: CharSequence, priority: CustomDialog.Priority): Dialog? {
        if (::commonDialog.isInitialized && commonDialog.isShowing) {
            if (priority > commonDialog.priority) {
                commonDialog.dismiss()
            } else {
                return null
            }
        }
        commonDialog = CustomDialog(requireActivity(), priority)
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
            if (priority > commonDialog.priority)
                commonDialog.dismiss()
            else
                return null
        }

        commonDialog = CustomDialog(requireActivity(), priority)
        commonDialog.setContentView(layout)
        commonDialog.setCancelable(isCancelable)
        commonDialog.show()
        return commonDialog
    }

    override fun dismissLoadingDialog() {
        if (::loadingDialog.isInitialized && loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    override fun showLoadingDialog(message: CharSequence) {
        dismissLoadingDialog()
        // If detached, requireActivity throws. The error is logged, and loadingDialog keeps its
        // previous, already dismissed instance or stays uninitialized.
        try {
            loadingDialog = Dialog(requireActivity())
            GeneralFunctionsVariables.showLoadingWaitDialog(loadingDialog, message)
        } catch (e: IllegalStateException) {
            debugMsg(Log.ERROR, "${this.javaClass.simpleName}: ${e.message}")
        }
    }

    companion object {
        /**
         * Same value as the activity's request code; the result goes to whichever of the two made
         * the request.
         */
        const val REQUEST_ACCESS_LOCATION = 1
    }
}
