package com.rallatec.lnmanager.advancedPages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rallatec.lnmanager.GroupFragment
import com.rallatec.lnmanager.R

/**
 * Page 0 of AdvancedSettingsActivity. Its root child is the storage login, which moves on to
 * SystemTabFragment (or DecryptVolumeFragment) through goNextChildFragment.
 */
class SystemGroupFragment : GroupFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.advanced_system_group, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Children restored with the fragment state are kept, so a recreated page does not fall
        // back to the login.
        if (childFragmentManager.fragments.isEmpty()) {
            goNextChildFragment(LoginStorageFragment(), false)
        }
    }
}
