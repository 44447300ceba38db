/*
 * Shows a setup page with a yes/no choice and an explanation text that ends in a tappable link,
 * which opens an info dialog. onCreate reads two flags from the arguments, and onCreateView then
 * uses them to build the title bar, the explanation text and the two buttons. Either button opens
 * SetCloudAssociationFragment and passes on the choice and the setup flag. In initial setup the
 * page also starts GetInitWizardStep in the background and shows the step header with its own
 * title margins.
 */
package com.rallatec.lnmanager.initialPages

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.rallatec.lnmanager.CustomFragment
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.InitWizardActivity
import com.rallatec.lnmanager.R
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import android.support.v4.content.ContextCompat

class CloudAssociationOptionFragment : CustomFragment() {
    /**
     * Starts as false and can be overridden by a "show_back_icon" argument; it decides whether the
     * back icon and its title padding appear.
     */
    private var showBackIcon: Boolean = false
    /**
     * Starts as true, so a fragment created without arguments behaves as part of the initial
     * setup.
     */
    private var isInitSetup: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the arguments are null or lack a key, the current default is kept. With no Bundle
        // at all, the page is an initial-setup page without a back icon.
        isInitSetup = arguments?.getBoolean("is_init_setup", isInitSetup) ?: isInitSetup
        showBackIcon = arguments?.getBoolean("show_back_icon", showBackIcon) ?: showBackIcon

        if (isInitSetup) {
            // GetInitWizardStep is started only in initial setup, on a new cached thread pool, so
            // onCreate does not wait for it.
            InitWizardActivity.GetInitWizardStep(WeakReference(requireContext()), 3, false)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.cloud_association_option_page, container, false)

        setTitleBar(rootView)

        val enableCloud: TextView = rootView.findViewById(R.id.textview_enable_cloud)
        setExplanationTextView(enableCloud)

        val yesButton: Button = rootView.findViewById(R.id.button_have_id)
        val noButton: Button = rootView.findViewById(R.id.button_not_have_id)
        setYesNoButtons(yesButton, noButton)

        return rootView
    }

    private fun setExplanationTextView(enableCloud: TextView) {
        val explanationString: String = requireContext().getString(R.string.ambermanager_connect_cloud_explanation)
        val infoString: String = requireContext().getString(R.string.ambermanager_all_learn_more)
        val infoStringUnderlined = SpannableString(infoString)

        // All three spans cover the whole link text, from 0 to its length, so the underline, the
        // tap target and the green colour match exactly.
        infoStringUnderlined.setSpan(UnderlineSpan(), 0, infoString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        infoStringUnderlined.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                this@CloudAssociationOptionFragment.showInfoDialog(
                    requireContext().getString(R.string.ambermanager_all_important_information_title),
                    requireContext().getString(R.string.ambermanager_connect_cloud_more_information)
                )
            }
        }, 0, infoString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        infoStringUnderlined.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.all_green_text_normal)), 0, infoString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // TextUtils.concat keeps the spans of the SpannableString, and the trailing space
        // separates the explanation from the link.
        enableCloud.setText(TextUtils.concat(
            "$explanationString ", infoStringUnderlined
        ), TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan, and
        // the link would do nothing.
        enableCloud.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setYesNoButtons(yesButton: Button, noButton: Button) {
        // Creates new Fragment instances with Bundles according to yes or no button clicked
        yesButton.setOnClickListener {
            goNextFragmentWithOptionBoolean(true)
        }
        noButton.setOnClickListener {
            goNextFragmentWithOptionBoolean(false)
        }
    }

    private fun goNextFragmentWithOptionBoolean(optionBoolean: Boolean) {
        val nextFragment = SetCloudAssociationFragment()
        val dataForNext = Bundle()
        // The chosen option travels under the key "Data For Next", and isInitSetup is forwarded so
        // the next page gets the same setup flag.
        dataForNext.putBoolean("Data For Next", optionBoolean)
        dataForNext.putBoolean("is_init_setup", isInitSetup)
        nextFragment.arguments = dataForNext

        GeneralFunctionsVariables.goNextFragment(nextFragment, requireFragmentManager(), false, true)
    }

    private fun setTitleBar(rootView: View) {
        val titleStep: View = rootView.findViewById(R.id.layout_cloud_option_title_step)
        // In initial setup the step header is shown and the title uses the step margins. Otherwise
        // the header is removed with GONE and the title takes the no-subtitle margins.
        if (isInitSetup) {
            titleStep.visibility = View.VISIBLE

            setTitleMargin(
                rootView,
                resources.getDimensionPixelOffset(R.dimen.margin_top_all_title),
                resources.getDimensionPixelOffset(R.dimen.margin_top_all_title_step)
            )
        } else {
            titleStep.visibility = View.GONE

            setTitleMargin(
                rootView,
                resources.getDimensionPixelOffset(R.dimen.margin_top_all_title_if_no_subtitle),
                resources.getDimensionPixelOffset(R.dimen.margin_bottom_all_title_if_no_subtitle)
            )
        }

        val backIcon: View = rootView.findViewById(R.id.image_cloud_option_back)
        val titlePadding: View = rootView.findViewById(R.id.space_cloud_option_title_padding)
        // The back icon and its padding space always share one visibility, both shown or both
        // removed.
        backIcon.visibility = if (showBackIcon) View.VISIBLE else View.GONE
        titlePadding.visibility = if (showBackIcon) View.VISIBLE else View.GONE

        backIcon.setOnClickListener {
            // activity is null once the fragment is detached, so a tap then does nothing.
            activity?.finish()
        }
    }

    private fun setTitleMargin(rootView: View, topMargin: Int, bottomMargin: Int) {
        val title: View = rootView.findViewById(R.id.text_cloud_option_title)
        val titleLayoutParams = title.layoutParams
        // If the title's layout params do not support margins, both margins are left unchanged
        // without any error.
        if (titleLayoutParams is ViewGroup.MarginLayoutParams) {
            titleLayoutParams.topMargin = topMargin
            titleLayoutParams.bottomMargin = bottomMargin
        }
    }
}
