package com.rallatec.lnmanager

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.transition.Slide
import android.view.Gravity
import android.view.View

/**
 * Wrapper around the normal [Fragment] class.
 * Adds some standard child fragment functions.
 * Makes the usage of the child fragment manager easier.
 */
open class GroupFragment : Fragment() {
    internal open fun goNextChildFragment(
        fragment:Fragment,
        backStack:Boolean,
        args:Bundle? = null
    ) {
        var newFragmentArguments = fragment.arguments ?: Bundle()
        args?.let {
            newFragmentArguments.putAll(args)
        }

        fragment.arguments = newFragmentArguments

        if (backStack) {
            fragment.enterTransition = Slide(Gravity.END)
            fragment.exitTransition = Slide(Gravity.START)
        }

        try {
            view?.id?.let { id ->
                if (id == View.NO_ID)
                    return

                val transaction = childFragmentManager.beginTransaction()
                transaction.replace(id, fragment)
                if (backStack) {
                    transaction.addToBackStack(null)
                }
                transaction.commit()
            }
        } catch (e:Exception) {
            debugErr(e, Thread.currentThread().stackTrace)
        }
    }

    internal open fun goPreviousChildFragment() {
        try {
            childFragmentManager.popBackStack()
        } catch (e:Exception) {
            debugErr(e, Thread.currentThread().stackTrace)
        }
    }

    internal open fun goRootChildFragment() {
        try {
            childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (e:Exception) {
            debugErr(e, Thread.currentThread().stackTrace)
        }
    }

    /**
     * Returns a value representing whether this fragment is at the root of the current childFragmentManager container
     *
     * @return boolean true: this is the root fragment; false: this is not the root fragment
     */
    internal open fun isAtRootChildFragment():Boolean {
        return childFragmentManager.backStackEntryCount == 0
    }

    // Called by the Android framework
    override fun setUserVisibleHint(isVisibleToUser:Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        val id = view?.id

        if (id != null && id != View.NO_ID) {
            val fragment = childFragmentManager.findFragmentById(id)

            fragment?.setUserVisibleHint(isVisibleToUser)
        }
    }
}
