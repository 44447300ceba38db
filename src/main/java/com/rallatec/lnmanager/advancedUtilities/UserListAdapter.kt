/*
 * Binds a list of UserData entries to row views for UserActivity, showing the username, cloud
 * account, a coloured status line and a warning icon for users that are not associated. getView
 * reuses or inflates the row layout, then passes each field to a private setter that sets
 * visibility, colours and margins. Tapping a row whose warning icon is visible opens a
 * retry-association dialog. Its login button starts SetCloudAssociationAsyncTask with the entered
 * credentials. CloudAssociationHandler then either shows an error alert or asks the activity to
 * refresh the user list.
 */
package com.rallatec.lnmanager.advancedUtilities

import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.rallatec.lnmanager.CustomDialog
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.advancedPages.UserActivity
import com.rallatec.lnmanager.advancedPages.UserData
import com.rallatec.lnmanager.advancedPages.UserType
import com.rallatec.lnmanager.initialUtilities.AfterInterface
import com.rallatec.lnmanager.initialUtilities.CloudRelateFunctionsAndVariables
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class UserListAdapter(val activity: UserActivity, private val resource: Int, private var data: ArrayList<UserData>) : ArrayAdapter<UserData>(activity, resource, data) {

    /**
     * Returning false for every position stops the ListView from treating rows as selectable, so
     * taps reach only the listeners set in getView.
     */
    override fun isEnabled(position: Int): Boolean {
        return false
    }

    /**
     * Reads the data field rather than the list given to the ArrayAdapter constructor, so after
     * setData the count follows the new list.
     */
    override fun getCount(): Int {
        return data.size
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        // A recycled row still shows the previous item's state, so every field below is set again
        // on each call.
        var view: View? = view
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            // attachToRoot is false because the ListView adds the returned view itself.
            view = inflater.inflate(resource, parent, false)
        }
        view!!.findViewById<TextView>(R.id.username).text = data[position].username

        val cAccountTv = view.findViewById<TextView>(R.id.cloud_account)
        setCloudAccount(cAccountTv, data[position].cloudAccount)

        val informationBlock = view.findViewById<LinearLayout>(R.id.information_block)
        setAccountDescription(informationBlock, data[position].accountDescription)

        val warningIcon = view.findViewById<View>(R.id.icon_user_list_warning)
        setWarningIcon(warningIcon, data[position].userType)

        // The listener is replaced on every bind, and it checks the warning icon at tap time, so
        // it follows the row's current user type.
        setItemClickBehavior(view)

        //more
        view.findViewById<RelativeLayout>(R.id.list_more_block).setOnClickListener {
            //show the user options
            activity.showUserOptions(data[position])
        }

        return view
    }

    /**
     * An empty account uses GONE, so the text view takes no space in the row.
     */
    private fun setCloudAccount(cloudAccountTextView: TextView, cloudAccount: String) {
        if (cloudAccount.isNotEmpty()) {
            cloudAccountTextView.text = cloudAccount
            cloudAccountTextView.visibility = View.VISIBLE
        } else {
            cloudAccountTextView.visibility = View.GONE
        }
    }

    /**
     * The status view and the cloud account view are both looked up inside informationBlock, so
     * both must sit in that block of the row layout.
     */
    private fun setAccountDescription(informationBlock: LinearLayout, description: String) {
        val statusTextView = informationBlock.findViewById<TextView>(R.id.account_status)
        statusTextView.visibility = if (description.isNotEmpty())
            View.VISIBLE
        else
            View.GONE
        if (description.isNotEmpty()) {
            informationBlock.findViewById<TextView>(R.id.account_status).text = description
            // The checks are case-sensitive substring tests made in order. A description
            // containing both words takes the blue branch. "Invitation expired" lacks "Invited",
            // so it takes the expired branch.
            if (description.contains("Invited")) {
                informationBlock.findViewById<TextView>(R.id.cloud_account).setTextColor(ContextCompat.getColor(context, R.color.all_text_black))
                informationBlock.findViewById<TextView>(R.id.account_status).setTextColor(ContextCompat.getColor(context, R.color.all_blue))
            } else if (description.contains("expired")) {
                informationBlock.findViewById<TextView>(R.id.cloud_account).setTextColor(ContextCompat.getColor(context, R.color.all_text_black))
                informationBlock.findViewById<TextView>(R.id.account_status).setTextColor(
                        ContextCompat.getColor(context, R.color.advanced_user_cloud_account_text_expired)
                )
            } else {
                informationBlock.findViewById<TextView>(R.id.cloud_account).setTextColor(
                        ContextCompat.getColor(context, R.color.advanced_user_cloud_account_text_no_id)
                )
                informationBlock.findViewById<TextView>(R.id.account_status).setTextColor(
                        ContextCompat.getColor(context, R.color.advanced_user_cloud_account_text_no_id)
                )
            }
        }
        // resize the position with different status
        setElementLayoutParams(informationBlock, description)
    }

    private fun setElementLayoutParams(informationBlock: LinearLayout, status: String) {
        // The cast requires informationBlock's parent to be a RelativeLayout.
        val params = informationBlock.layoutParams as RelativeLayout.LayoutParams
        // Example: with a status line shown, both margins are 6dp. Without one, both are 14dp,
        // padding the shorter block.
        params.topMargin = GeneralFunctionsVariables.dpToPx(if (status.isNotEmpty()) 6 else 14)
        params.bottomMargin = GeneralFunctionsVariables.dpToPx(if (status.isNotEmpty()) 6 else 14)
        // Assigning layoutParams back triggers a new layout pass, so the changed margins are
        // applied.
        informationBlock.layoutParams = params
    }

    private fun setWarningIcon(icon: View, userType: UserType) {
        // INVISIBLE rather than GONE keeps the icon's space reserved in the layout.
        icon.visibility = if (userType == UserType.NOT_ASSOCIATED)
            View.VISIBLE
        else
            View.INVISIBLE
    }

    private fun setItemClickBehavior(view: View) {
        view.setOnClickListener {
            // The icon's visibility stands for the NOT_ASSOCIATED state set by setWarningIcon.
            if (view.findViewById<View>(R.id.icon_user_list_warning).visibility == View.VISIBLE) {
                val dialog = activity.showCustomDialog(R.layout.dialog_all_retry_cloud_association, isCancelable = false)
                // If showCustomDialog returns null, the tap does nothing.
                if (dialog != null) {
                    // Prefills the dialog with the cloud account currently shown on the tapped
                    // row.
                    dialog.findViewById<TextView>(R.id.text_retry_association_dialog_cloud_id).text =
                            view.findViewById<TextView>(R.id.cloud_account).text
                    GeneralFunctionsVariables.setTransformationMethod(
                            false,
                            dialog.findViewById<EditText>(R.id.edit_retry_association_dialog_cloud_password)
                    )
                    dialog.findViewById<TextView>(R.id.text_retry_association_dialog_login_button).setOnClickListener({
                        val account = dialog.findViewById<TextView>(R.id.text_retry_association_dialog_cloud_id).text ?: ""
                        val password: CharSequence = dialog.findViewById<EditText>(R.id.edit_retry_association_dialog_cloud_password).text ?: ""
                        // If either field is empty, the tap is ignored and the dialog stays open.
                        if (account.isNotEmpty() && password.isNotEmpty()) {
                            dialog.dismiss()
                            // The task holds the activity only through a WeakReference. Each login
                            // tap creates a new cached thread pool to run it.
                            CloudRelateFunctionsAndVariables.SetCloudAssociationAsyncTask(WeakReference(activity), account.toString(), password.toString(), CloudAssociationHandler())
                                    .executeOnExecutor(Executors.newCachedThreadPool())
                        }
                    })
                    dialog.findViewById<TextView>(R.id.text_retry_association_dialog_cancel_button).setOnClickListener { dialog.dismiss() }
                }
            }
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the list redraws only when that is triggered
     * separately.
     */
    fun setData(newData: ArrayList<UserData>) {
        data = newData
    }

    //Used for getting the cloud association result.
    private inner class CloudAssociationHandler : AfterInterface {
        /**
         * For ASSOCIATION the passed description is replaced by a fixed failure message. Any other
         * code shows the description it was given.
         */
        override fun onGetError(errorDescription: String, errorCode: AfterInterface.ErrorCode) {
            var description = errorDescription
            val title = context.getString(R.string.ambermanager_all_error_title)
            when (errorCode) {
                AfterInterface.ErrorCode.ASSOCIATION -> description = context.getString(R.string.ambermanager_dialogc_set_ca_fail)
                else -> {}
            }
            activity.showAlertDialog(title, description)
        }

        /**
         * The account, password and type are not used. Success only reloads the activity's user
         * list.
         */
        override fun onFinishCloudBehavior(account: String, password: String, type: CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus) {
            activity.refreshUserList()
        }
    }
}
