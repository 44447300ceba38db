/*
 * Hosts one fragment chosen by the launching intent. goCorrespondFragment maps a FragmentIndex
 * extra to a fragment through GeneralFunctionsVariables, forwards an optional string as that
 * fragment's "Data For Next" argument, and places it in R.id.container with slide transitions.
 * Without extras, only the background layout is shown.
 */
package com.rallatec.lnmanager

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.transition.Slide
import android.view.Gravity

class InstallingImageActivity : FragmentActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_background_page)
        goCorrespondFragment()
    }

    private fun goCorrespondFragment() {
        val bundle = intent.extras
        val fragment: Fragment
        if (bundle != null) {
            // If the extras exist but this key is missing, getSerializable returns null and the
            // cast to a non-null type throws.
            val wantedFragmentIndex = bundle.getSerializable("Fragment Index In Activity Bundle") as GeneralFunctionsVariables.Companion.FragmentIndex
            fragment = GeneralFunctionsVariables.getFragmentFromFragmentIndex(wantedFragmentIndex)
            val data = bundle.getString("Data In Activity Bundle")
            if (data != null) {
                val newBundle = Bundle()
                newBundle.putString("Data For Next", data)
                fragment.arguments = newBundle
            }
            val fragmentManager = this.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            // The fragment enters sliding from the end edge and exits toward the start edge.
            fragment.enterTransition = Slide(Gravity.END)
            fragment.exitTransition = Slide(Gravity.START)
            fragmentTransaction.replace(R.id.container, fragment)
            fragmentTransaction.commit()
        }
    }
}
