package com.rallatec.lnmanager.advancedPages

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.R
import java.lang.ref.WeakReference

/**
 * Advanced Help Page, opened from the drawers' Help item.
 *
 */
class HelpActivity : Activity() {

    /**
     * Init.
     *
     * @param savedInstanceState Save the status.
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.advanced_help_page)

        /** Support Link **/
        GeneralFunctionsVariables.setSupportUrlTextView(
            findViewById<TextView>(R.id.support_url),
            WeakReference(this)
        )

        // The arrow closes this page, like system back.
        findViewById<ImageView>(R.id.native_arrow_back).setOnClickListener { finish() }
    }
}
