/*
 * Shows the license agreement in a WebView and lets the user accept or leave it. The page URL is
 * picked from the device's default locale. Back and "not agree" both close the hosting activity.
 * "Agree" hands control to InstallAmberOsFragment through
 * GeneralFunctionsVariables.goNextFragment.
 */
package com.rallatec.lnmanager.installingPages

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import java.util.Locale

class LicenseAgreementFragment : Fragment(){

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.license_agreement_page, container, false)
        val webView = view.findViewById<WebView>(R.id.webview)
        setWebView(webView)
        val backImageView = view.findViewById<ImageView>(R.id.native_arrow_back)
        setBackButton(backImageView)
        val notAgreeBtn = view.findViewById<Button>(R.id.not_agree)
        setNotAgreeButton(notAgreeBtn)
        val agreeBtn = view.findViewById<Button>(R.id.agree)
        setAgreeButton(agreeBtn)
        return view
    }

    private fun setWebView(webView: WebView) {
        webView.loadUrl(getLicenseAgreementUrl())
    }

    /**
     * Back does exactly what "not agree" does: it finishes the whole activity rather than popping
     * to an earlier fragment.
     */
    private fun setBackButton(nativeBackButton: ImageView) {
        nativeBackButton.setOnClickListener { requireActivity().finish() }
    }

    private fun setNotAgreeButton(notAgreeButton: Button) {
        notAgreeButton.setOnClickListener { requireActivity().finish() }
    }

    private fun setAgreeButton(agreeButton: Button) {
        agreeButton.setOnClickListener {
            // requireFragmentManager() throws if the fragment is no longer attached when the click
            // arrives.
            GeneralFunctionsVariables.goNextFragment(InstallAmberOsFragment(), requireFragmentManager())
        }
    }

    private fun getLicenseAgreementUrl(): String {
        val languageLocale = Locale.getDefault().toString()
        // Only the language part is used, so "fr_FR" and "fr_CA" both become "fr", and "zh_TW" and
        // "zh_CN" both become "zh".
        val primaryLanguage = languageLocale.split('_')[0]
        val languageSuffixes = mapOf(
            "en" to "en",
            "fr" to "fr",
            "zh" to "zh-tw",
            "es" to "es",
            "de" to "de"
        )
        // Every Chinese locale is served the "zh-tw" page. A language missing from the map, such
        // as "ja", gives null here.
        val suffixLanguage = languageSuffixes[primaryLanguage]
        // A null suffix falls back to the single-language license page instead of a localized one.
        return if (suffixLanguage != null)
            "https://downloads.vendor.example/license-multi-language/" +
                    "license_$suffixLanguage.html"
        else
            "https://downloads.vendor.example/license.html"
    }
}
