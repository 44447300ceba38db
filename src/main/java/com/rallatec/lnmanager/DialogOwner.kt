/*
 * The contract CustomActivity and CustomFragment share for one replaceable common dialog and a
 * separate loading dialog. Defaults let callers pass only a title and message at NORMAL priority.
 * In both classes, a show call returns null while a dialog of equal or higher priority is showing.
 */
package com.rallatec.lnmanager

import android.app.Dialog
import android.content.Context
import android.view.View

interface DialogOwner {
    /**
     * Nullable because a fragment may have no context; showLoadingDialog then falls back to a
     * literal message.
     */
    val currentContext: Context?
    fun dismissCommonDialog()
    fun dismissLoadingDialog()
    fun showAlertDialog(
            title: CharSequence,
            message: CharSequence,
            okListener: View.OnClickListener? = null, okText: CharSequence? = null,
            cancelListener: View.OnClickListener? = null, cancelText: CharSequence? = null,
            priority: CustomDialog.Priority = CustomDialog.Priority.NORMAL): Dialog?

    fun showCustomDialog(layout: Int, priority: CustomDialog.Priority = CustomDialog.Priority.NORMAL, isCancelable: Boolean = true): CustomDialog?
    fun showInfoDialog(title: CharSequence, message: CharSequence, priority: CustomDialog.Priority = CustomDialog.Priority.NORMAL): Dialog?
    fun showLoadingDialog(message: CharSequence = currentContext?.getString(R.string.ambermanager_all_loading) ?: "Loading...")
}
