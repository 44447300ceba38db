package com.rallatec.lnmanager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rallatec.lnmanager.installingUtilities.MulticastingObject
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

/**
 * Welcome page shown while searching for Amber.
 *
 * Once the search is finished, this welcome page goes either to the Amber list page
 * (if any Amber was found) or to the setup guide page.
 *
 */
class WelcomeActivity: Activity() {

    companion object {

        /**
         * Passed as the last argument to SearchAmberAsyncTask for the search run at launch.
         */
        const val NUMBER_OF_FIND_IN_LAUNCH: Int = 3

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.welcome_page)

        val searchAmberTask = AmberListActivity.SearchAmberAsyncTask(
            WeakReference(this),
            object: AmberListActivity.SearchAmberInterface {
                // Runs once the search ends. It opens the Amber list if
                // MulticastingObject.amberList has any entry, otherwise the setup guide.
                override fun onFinishSearching() {
                    val intent = Intent()
                    val bundle = Bundle()
                    // Both destination pages receive this flag under the same key.
                    bundle.putBoolean("Is First Time Run Amber Finder", true)
                    intent.putExtras(bundle)
                    intent.setClass(this@WelcomeActivity,
                        if (!MulticastingObject.amberList.isEmpty()) AmberListActivity::class.java
                        else SetupGuideActivity::class.java)
                    startActivity(intent)
                    // Finishing here keeps the welcome page out of the back stack.
                    finish()
                }
            },
            true, NUMBER_OF_FIND_IN_LAUNCH
        )

        // Uses a new cached thread pool rather than the task's default executor, so this search
        // starts without queuing behind other tasks.
        searchAmberTask.executeOnExecutor(Executors.newCachedThreadPool())
    }

}
