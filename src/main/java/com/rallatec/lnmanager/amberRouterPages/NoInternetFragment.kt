/*
 * Shows a no-internet screen whose reconnect button closes the hosting activity with RESULT_OK,
 * handing control back to whatever started that activity. When the IS_WIZARD_MODE argument is
 * true, an underlined link is shown that replaces the current fragment with LoginRouterFragment;
 * otherwise the link is hidden.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R

class NoInternetFragment : Fragment() {

    companion object { const val IS_WIZARD_MODE = "is_wizard_mode" }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_no_internet, container, false)

        view.findViewById<Button>(R.id.button_no_internet_reconnect).setOnClickListener {
            // The result is set before finish so that the caller receives RESULT_OK when the
            // activity closes.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }

        // A missing arguments bundle and a missing key both count as false, which hides the link.
        val isWizardMode = arguments?.getBoolean(IS_WIZARD_MODE) ?: false

        val linkText = view.findViewById<TextView>(R.id.text_no_internet_link)

        if (!isWizardMode) linkText.visibility = View.GONE
        else {
            // Create underline.
            val spannableString = SpannableString(linkText.text)
            // The underline covers the whole text, from index 0 up to its length, with no span
            // flags.
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)

            linkText.text = spannableString

            linkText.setOnClickListener {
                // If the function 'goNextFragment' requires non-null
                // 'requireFragmentManager()', then it must be used here
                // (on click) and not outside this 'onClick' function.
                GeneralFunctionsVariables.goNextFragment(LoginRouterFragment(), requireFragmentManager())
            }
        }

        return view
    }
}
