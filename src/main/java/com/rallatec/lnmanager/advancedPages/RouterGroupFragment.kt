/*
 * Hosts the router settings screens as child fragments, starting at LoginRouterFragment with
 * ARG_INSIDE_ADVANCED_SETTINGS set to true. On each resume, a router that is not authenticated
 * sends the user back to that root screen. The exception is a single back-stack entry whose first
 * child is SetRouterModeFragment. If the state is already saved, going to the root only resets
 * authentication, so a later resume repeats the check and navigates then.
 */
package com.rallatec.lnmanager.advancedPages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rallatec.lnmanager.GroupFragment
import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.amberRouterPages.LoginRouterFragment
import com.rallatec.lnmanager.amberRouterPages.SetRouterModeFragment
import com.rallatec.lnmanager.amberRouterUtilities.Router
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager

class RouterGroupFragment : GroupFragment() {

    private lateinit var router: Router

    companion object {
        const val ARG_INSIDE_ADVANCED_SETTINGS = "inside_advanced_settings"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fetched once here, because onResume and goRootChildFragment both read it and need it set
        // first.
        router = RouterManager.getRouter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.advanced_router_group, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = Bundle()
        bundle.putBoolean(ARG_INSIDE_ADVANCED_SETTINGS, true)
        goNextChildFragment(LoginRouterFragment(), false, bundle)
    }

    override fun onResume() {
        super.onResume()
        if (!router.isAuthenticated() && !isAtRootChildFragment()) {
            if (childFragmentManager.backStackEntryCount == 1) {
                val fragments = childFragmentManager.fragments
                if (fragments.isNotEmpty() && fragments[0] is SetRouterModeFragment)
                    return
            }
            goRootChildFragment()
        }
    }

    /**
     * True only when the back stack is non-empty and the last listed child is not a
     * RouterTabFragment; with no back stack or no children it gives false.
     */
    internal fun allowBack(): Boolean {
        if (childFragmentManager.backStackEntryCount > 0) {
            val fragments = childFragmentManager.fragments
            if (fragments.isNotEmpty()) {
                return fragments[fragments.size - 1] !is RouterTabFragment
            }
        }
        return false
    }

    fun checkWizardMode() {
        val fragments = childFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            val rootFragment = fragments[0]
            if (rootFragment is LoginRouterFragment) {
                rootFragment.checkWizardMode()
            }
        }
    }

    override fun goRootChildFragment() {
        // Skips the child navigation once state is saved; the reset makes the next onResume find
        // the router unauthenticated and go to the root.
        if (isStateSaved) {
            router.resetAuthentication()
        } else {
            super.goRootChildFragment()
        }
    }
}
