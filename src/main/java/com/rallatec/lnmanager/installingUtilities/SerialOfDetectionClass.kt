/*
 * Performs the navigation the detection task asks for, always from the context held in
 * weakContext, and does nothing once that context has been collected. Activity routes carry the
 * fragment index and data in intent extras. One route starts for a result only from an
 * AmberListActivity. Fragment routes swap the next fragment into the current FragmentActivity.
 */
package com.rallatec.lnmanager.installingUtilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.rallatec.lnmanager.AmberListActivity
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.debugMsg
import java.lang.ref.WeakReference

/**
 * Actual implementation methods.
 */
internal class SerialOfDetectionClass constructor(private val weakContext: WeakReference<out Context?>) : DetectionInterface {

    override fun directToActivityWithData(toActivity: Class<*>, toFragment: GeneralFunctionsVariables.Companion.FragmentIndex?, data: String?, isRetainPreviousActivity: Boolean, requestCode: Int) {
        weakContext.get()?.let {
            val intent = Intent()
            intent.setClass(it, toActivity)
            val bundle = Bundle()
            toFragment?.let{ bundle.putSerializable("Fragment Index In Activity Bundle", toFragment) }
            data?.let{ bundle.putString("Data In Activity Bundle", data) }
            intent.putExtras(bundle)
            // startActivityForResult is used only when the context is an Activity and requestCode
            // is zero or more. A negative code or a non-Activity context starts the screen without
            // a result.
            if (it is Activity && requestCode >= 0)
                it.startActivityForResult(intent, requestCode)
            else
                it.startActivity(intent)
            // Finishing casts the context to Activity, so a call that does not retain the previous
            // activity needs an Activity context.
            if (!isRetainPreviousActivity)
                (it as Activity).finish()
        }
    }

    override fun directToActivityWithRequestCode(activity: Class<*>, requestCode: Int, bundle: Bundle?) {
        try{
            // When the context is not an AmberListActivity the cast throws, the exception is
            // logged and nothing opens.
            val amberListActivity = weakContext.get() as AmberListActivity
            val intent = Intent(amberListActivity, activity)
            bundle?.let{ intent.putExtras(it) }
            amberListActivity.startActivityForResult(intent, requestCode)
        } catch (e: ClassCastException) {
            debugMsg("class casting exception in SerialOfDetectionAsyncTask")
        }

    }

    override fun directToFragmentWithData(toFragment: GeneralFunctionsVariables.Companion.FragmentIndex?, data: String?) {
        weakContext.get()?.run {
            // toFragment must be non-null here, and the context must be a FragmentActivity for the
            // cast below.
            val nextFragment = GeneralFunctionsVariables.getFragmentFromFragmentIndex(toFragment!!)
            val bundle = Bundle()
            // The data goes under a different key from the one the activity route uses.
            data?.let{ bundle.putString("Data For Next", data) }
            nextFragment.arguments = bundle
            GeneralFunctionsVariables.goNextFragment(nextFragment, (this as FragmentActivity).supportFragmentManager)
        }
    }

}
