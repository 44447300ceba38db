package com.rallatec.lnmanager.advancedPages

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R

/**
 * The Add Local User Account Page.
 *
 */
class AddUserActivity: FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_background_page)

        /**
         * If the activity is normal presenting (not from pre-association), inflate the add user local account page.
         *
         */
        if (intent.extras == null) {
            GeneralFunctionsVariables.goNextFragment(AddLocalUserFragment(), supportFragmentManager)
        }

        /**
         * If the activity is pre-association, show the binding page for the given local account name.
         *
         */
        else if (intent.extras!!.containsKey("Invite User Doing Pre-association Only")) {
            val inviteFragment = LatticenestBindingFragment()
            val bundle = Bundle()
            bundle.putBoolean("Invite User Doing Pre-association Only", true)
            // Only the account name is forwarded. No password is passed on this path.
            bundle.putString("Add User Local Account Name", intent.extras?.getString("Add User Local Account Name"))
            inviteFragment.arguments = bundle
            GeneralFunctionsVariables.goNextFragment(inviteFragment, supportFragmentManager)
        }
    }
}
