/*
 * Shows one setup fragment picked by a name passed in the launching intent. onCreate sets the
 * background layout, reads that name, builds the matching fragment and hands it to
 * GeneralFunctionsVariables.goNextFragment with the support fragment manager. Two branches first
 * copy boolean intent extras into the fragment's arguments.
 */
package com.rallatec.lnmanager.amberRouterPages

import android.os.Bundle
import android.support.v4.app.FragmentActivity

import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.installingPages.NoDownloadServerFragment

class AmberRouterActivity : FragmentActivity () {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_background_page)


            val nextLoadFragment:String? = intent.getStringExtra(EXTRA_FRAGMENT_NAME)

        // Names are matched exactly and are case-sensitive. Any other value, including a missing
        // extra (null), falls to the else branch and shows NoInternetFragment.
        when (nextLoadFragment) {
            "LoginRouterFragment" -> GeneralFunctionsVariables.goNextFragment(LoginRouterFragment(), supportFragmentManager)
            "NoDownloadServerFragment" -> GeneralFunctionsVariables.goNextFragment(NoDownloadServerFragment(), supportFragmentManager)
            "SetRouterModeFragment" -> {
                val setRouterModeFragment = SetRouterModeFragment()
                val bundle = Bundle()
                // Extras the caller did not set arrive as false.
                bundle.putBoolean("from_advanced_settings", intent.getBooleanExtra ("from_advanced_settings", false))
                bundle.putBoolean("wizard_mode", intent.getBooleanExtra ("wizard_mode", false))
                setRouterModeFragment.arguments = bundle
                GeneralFunctionsVariables.goNextFragment(setRouterModeFragment, supportFragmentManager)
            }
            "WifiSetupFragment" -> GeneralFunctionsVariables.goNextFragment(WifiSetupFragment(), supportFragmentManager)
            "FirmwareUpgradeFragment" -> GeneralFunctionsVariables.goNextFragment(FirmwareUpgradeFragment(), supportFragmentManager)
            "RouterPasswordFragment" -> GeneralFunctionsVariables.goNextFragment(RouterPasswordFragment(), supportFragmentManager)
            else -> {
                val noInternetFragment = NoInternetFragment()
                val bundle = Bundle()
                // This branch reads the key "is_wizard_mode", not "wizard_mode", so callers must
                // use the key that matches the target fragment.
                bundle.putBoolean("is_wizard_mode", intent.getBooleanExtra ("is_wizard_mode", false))
                noInternetFragment.arguments = bundle
                GeneralFunctionsVariables.goNextFragment(noInternetFragment, supportFragmentManager)
            }
        }
    }



    companion object {
        /**
         * The value stored under this key must equal one of the when-branch strings to select that
         * fragment.
         */
        const val EXTRA_FRAGMENT_NAME = "com.rallatec.lnmanager.amberRouterPages.EXTRA_FRAGMENT_NAME"
    }

}
