package com.rallatec.lnmanager

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.transition.Slide
import android.view.Gravity
import com.rallatec.lnmanager.initialPages.CloudAssociationOptionFragment
import com.rallatec.lnmanager.initialPages.SetAdminPasswordFragment
import com.rallatec.lnmanager.initialPages.SetAmberNameFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * This activity controls the page transitions through the initialization wizard process.
 * First, this activity initializes the [InitializationStep.initStep] b an async task call.
 * On completion of the async task, this activity's [showStepsFragment] function is called.
 *
 * This function shows different fragment based on the previous and current [InitializationStep.initStep].
 * If the async task call is lost, [InitializationStep.initStep] will be equal to the 1st one.
 *
 */
class InitWizardActivity : FragmentActivity() {
    companion object {
        internal const val ARG_IS_INIT_SETUP = "is_init_setup"
        internal const val ARG_SHOW_BACK_ICON = "show_back_icon"

        enum class FragmentId {
            AMBER_NAME,
            ADMIN_PASSWORD,
            CLOUD_ASSOCIATION,
        }

        internal const val EXTRA_FRAGMENT_ID = "com.rallatec.lnmanager.FragmentId"
        internal const val EXTRA_FRAGMENT_BUNDLE = "com.rallatec.lnmanager.FragmentBundle"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_background_page)

        val intentFragmentId = intent.getSerializableExtra(EXTRA_FRAGMENT_ID)
        val intentFragmentBundle = intent.getBundleExtra(EXTRA_FRAGMENT_BUNDLE)

        if (intentFragmentId is FragmentId) {
            GeneralFunctionsVariables.goNextFragment(
                getFragmentFromId(intentFragmentId, intentFragmentBundle),
                supportFragmentManager
            )
        } else {
            GetInitWizardStep(WeakReference(this), -1, true)
                .executeOnExecutor(Executors.newCachedThreadPool())
        }
    }

        private fun getFragmentFromId(fragmentId:FragmentId, fragmentBundle:Bundle?) : Fragment {
        val fragment: CustomFragment = when (fragmentId) {
                FragmentId.AMBER_NAME -> SetAmberNameFragment()
                FragmentId.ADMIN_PASSWORD -> SetAdminPasswordFragment()
                FragmentId.CLOUD_ASSOCIATION -> CloudAssociationOptionFragment()
            }

            fragmentBundle?.let {
                fragment.arguments = it
            }

        return fragment
    }

    object InitializationStep {
        var initStep:Int = 1
    }

    /**
     * This function controls the flow of the different fragments that will
     * appear to the user for setting up their amber.
     *
     * This function shows different fragment based on the previous and current [InitializationStep.initStep].
     * If async task call is lost, [InitializationStep.initStep] will go to first step by default.
     */
    fun showStepsFragment() {
        var setupFragment: CustomFragment? = null

        val currentStep = InitializationStep.initStep
        if (currentStep in 0..1) {
            setupFragment = SetAmberNameFragment()
        } else if (currentStep == 2) {
            setupFragment = SetAdminPasswordFragment()
        } else if (currentStep == 3) {
            setupFragment = CloudAssociationOptionFragment()
        }

        if (setupFragment == null) {
            val intent = Intent()
            intent.setClass(this, InitializationCompleteActivity::class.java)
            this.startActivity(intent)
            finish()
        } else {
            setupFragment.enterTransition = Slide(Gravity.END)
            setupFragment.exitTransition = Slide(Gravity.START)

            supportFragmentManager.beginTransaction().replace(R.id.container, setupFragment).commitAllowingStateLoss()
                // Attention: unlike the other fragment, this just replace, no add to backstack
        }
    }

    /**
     * This async task is used for get the next step number
     *
     * @param goCorrespondFragment: notify and then this class can go to correspond fragment
     *
     */
    class GetInitWizardStep(
        private val weakContext:WeakReference<Context>,
        private val stepNumber:Int,
        private val goCorrespondFragment:Boolean
    ) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params:Void?):Boolean {
            // Input data JSONObject
            val data = JSONObject()
            weakContext.get()?.let {
                if (stepNumber > 0) {
                    data.put("update_step", stepNumber)
                }
            }

            val endPoint = NetworkRequestFunctions.buildRequestUrl(
                "http://",
                GeneralFunctionsVariables.connectedAmberIp,
                "80",
                "/api/system/init_wizard_step"
            )

            val jsonData = NetworkRequestFunctions.sendRequest(
                endPoint,
                data,
                "POST",
                NetworkRequestFunctions.getJsonObjectWithAuth(
                    JSONObject(),
                    "authorization_code"
                ),
                NetworkRequestFunctions.DEFAULT_TIMEOUT
            )

            return if(NetworkRequestFunctions.isResponseValid(jsonData, weakContext)) {
                InitializationStep.initStep = NetworkRequestFunctions.getSuccessResponseData(jsonData, weakContext).toInt()
                true
            } else false
        }

        override fun onPostExecute(result:Boolean) {
            super.onPostExecute(result)

            if (goCorrespondFragment) {
                val context = weakContext.get()
                if (context != null) {
                    (context as InitWizardActivity).showStepsFragment()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        InitializationStep.initStep = 1
    }
}
