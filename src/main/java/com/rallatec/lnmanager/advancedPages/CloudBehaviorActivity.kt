/*
 * Hosts CloudAdminAndAssociationFragment and hands it the launching intent's extras as arguments.
 * With no extras it shows only the background layout and adds no fragment.
 */
package com.rallatec.lnmanager.advancedPages

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R

class CloudBehaviorActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_background_page)

        if (intent.extras != null) {
            GeneralFunctionsVariables.goNextFragment(CloudAdminAndAssociationFragment().apply {
                // These extras carry the old account and password keys that the fragment reads in
                // onCreate.
                this.arguments = intent.extras
            }, supportFragmentManager)
        }
    }
}
