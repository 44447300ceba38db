package com.rallatec.lnmanager.advancedPages

import android.annotation.SuppressLint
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

        /** Arrow Back **/
        setNativeArrowBackBehavior()
    }

    /**
     * Set the native arrow back behavior
     *
     */
    @SuppressLint("WrongViewCast")
    private fun setNativeArrowBackBehavior() {
        val nativeArrowBack: ImageView = findViewById(R.id.native_arrow_back)

        nativeArrowBack.setOnClickListener {
            finish()
        }
    }
}
