/*
 * Declares navigation callbacks for moving to an activity or fragment, optionally with a string
 * payload, a bundle or a request code. requestCode defaults to -1 and bundle to null.
 */
package com.rallatec.lnmanager.installingUtilities

import android.os.Bundle
import com.rallatec.lnmanager.GeneralFunctionsVariables

interface DetectionInterface {
    fun directToActivityWithData(
        toActivity: Class<*>,
        toFragment: GeneralFunctionsVariables.Companion.FragmentIndex?,
        data: String?,
        isRetainPreviousActivity: Boolean,
        requestCode: Int = -1
    )

    fun directToActivityWithRequestCode(
        activity: Class<*>,
        requestCode: Int,
        bundle: Bundle? = null
    )

    fun directToFragmentWithData(toFragment: GeneralFunctionsVariables.Companion.FragmentIndex?, data: String?)
}
