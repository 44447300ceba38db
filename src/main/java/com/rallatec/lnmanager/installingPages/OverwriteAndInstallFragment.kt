/*
 * Decides the next install step from a boolean passed in the "Data For Next" argument. With no
 * existing OS it shows a fresh-install block, and a checkbox gates the Next button. With an
 * existing OS it shows radio buttons to overwrite or boot into the OS instead. Both overwrite
 * paths go through a non-cancelable confirm dialog that leads to LicenseAgreementFragment.
 * Choosing boot starts RebootAmberAsyncTask.
 */
package com.rallatec.lnmanager.installingPages

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingUtilities.RebootAmberAsyncTask
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class OverwriteAndInstallFragment: CustomFragment(){

/**
 * Stays false when no arguments were supplied, which selects the fresh-install layout.
 */
private var isOsExisted = false
private lateinit var moreInformationTextView: TextView
private lateinit var freshInstallBlock: RelativeLayout
private lateinit var overwriteOrBootOsBlock: RelativeLayout
/**
 * Assigned only on the fresh-install path, so it must not be touched when isOsExisted is true.
 */
private lateinit var overwriteAndInstallCheckbox: CheckBox
private lateinit var nextButton: Button
/**
 * Assigned only in setExistedOsLayout. bootToOsOrOverwrite reads it, and that is reached only when
 * isOsExisted is true, which keeps this lateinit initialized.
 */
private lateinit var overwriteAndInstallRadioButton: RadioButton
private lateinit var bootToOsRadioButton: RadioButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataForNext = arguments
        if (dataForNext != null) {
            // toBoolean() is true only for "true", in any case. Any other text gives false, and a
            // missing key throws through !! when a bundle exists.
            this.isOsExisted = dataForNext.getString("Data For Next")!!.toBoolean()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.overwrite_and_install_page, container, false)
        this.moreInformationTextView = view.findViewById(R.id.more_information)
        this.freshInstallBlock = view.findViewById(R.id.fresh_install_block)
        this.overwriteOrBootOsBlock = view.findViewById(R.id.overwrite_or_boot_os_block)
        this.nextButton = view.findViewById(R.id.next)
        // Must run after nextButton is bound, because setExistedOsLayout enables it.
        showFreshOrResetAmberOsInstallLayout(view)
        setNextButtonBehavior()

        return view
    }

    private fun setNextButtonBehavior() {
        this.nextButton.setOnClickListener{
            if (this.isOsExisted)
                bootToOsOrOverwrite()
            else
                showConfirmDialog()
        }
    }

    private fun showFreshOrResetAmberOsInstallLayout(view: View) {
        // The two blocks are set opposite to each other, so exactly one is visible.
        this.freshInstallBlock.visibility = if (this.isOsExisted) View.GONE else View.VISIBLE
        this.overwriteOrBootOsBlock.visibility = if (this.isOsExisted) View.VISIBLE else View.GONE
        if (this.isOsExisted)
            setExistedOsLayout(view)
        else {
            GeneralFunctionsVariables.setSupportUrlTextView(
                view.findViewById(R.id.support_url), WeakReference(requireContext()))
            this.overwriteAndInstallCheckbox = view.findViewById(R.id.overwrite_and_install_checkbox)
            setOverwriteCheckboxBehavior(this.overwriteAndInstallCheckbox)
        }
    }

    private fun setExistedOsLayout(view: View) {
        this.moreInformationTextView.text =
            requireContext().getString(R.string.ambermanager_reboot_to_loader_more_information)
        this.overwriteAndInstallRadioButton = view.findViewById(R.id.overwrite_and_install_radiobutton)
        this.bootToOsRadioButton = view.findViewById(R.id.boot_to_os_radiobutton)
        GeneralFunctionsVariables
            .setTwoRadioButtonSwitchBehavior(this.overwriteAndInstallRadioButton, this.bootToOsRadioButton)
        // On the existing-OS path Next is usable at once, because a radio choice stands in for the
        // checkbox.
        this.nextButton.isEnabled = true
    }

    private fun setOverwriteCheckboxBehavior(overwriteAndInstallCheckbox: CheckBox) {
        // Checking enables Next and unchecking disables it again. On the fresh path this listener
        // is the only code here that changes Next.
        overwriteAndInstallCheckbox.setOnCheckedChangeListener { _, isChecked ->
            this.nextButton.isEnabled = isChecked
        }
    }

    private fun bootToOsOrOverwrite() {
        // Any state other than overwrite checked goes to the reboot branch.
        if (this.overwriteAndInstallRadioButton.isChecked)
            showConfirmDialog()
        else
            RebootAmberAsyncTask(WeakReference(requireContext()), WeakReference(requireActivity()))
                .executeOnExecutor(Executors.newCachedThreadPool())
    }

    private fun showConfirmDialog() {
        val confirmDialog = Dialog(requireContext())
        confirmDialog.setContentView(R.layout.text_with_cancel_ok_dialog)
        confirmDialog.findViewById<TextView>(R.id.title).text =
            requireContext().getString(R.string.ambermanager_dialogt_warning)
        confirmDialog.findViewById<TextView>(R.id.description).text =
            requireContext().getString(R.string.ambermanager_all_loader_overwrite_os)
        val cancelButton = confirmDialog.findViewById<TextView>(R.id.cancel)
        cancelButton.setOnClickListener { confirmDialog.dismiss() }
        val okayButton = confirmDialog.findViewById<TextView>(R.id.ok)
        okayButton.setOnClickListener {
            // Navigation happens before dismissal, while the fragment is still attached for
            // requireFragmentManager().
            GeneralFunctionsVariables.goNextFragment(LicenseAgreementFragment(), requireFragmentManager())
            confirmDialog.dismiss()
        }
        // Back presses and outside touches cannot close it, so only Cancel or OK ends the dialog.
        confirmDialog.setCancelable(false)
        confirmDialog.show()
    }
}
