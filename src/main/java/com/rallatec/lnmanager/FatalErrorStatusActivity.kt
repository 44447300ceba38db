/*
 * Shows a fatal error page. onCreate takes an error code from the launching intent, loads the
 * layout, fills the code into a string template and passes the support URL view to a shared
 * helper.
 */
package com.rallatec.lnmanager

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import java.lang.ref.WeakReference

class FatalErrorStatusActivity : Activity() {

    /**
     * Stays empty when the intent has no extras or no such string.
     */
    private var errorCode:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.intent.extras?.let { extras ->
            errorCode = extras.getString("Data In Activity Bundle") ?: ""
        }

        // Must come before the findViewById calls, which search this layout.
        setContentView(R.layout.fatal_error_status_page)
        setErrorCode(findViewById<TextView>(R.id.error_code))

        GeneralFunctionsVariables.setSupportUrlTextView(
            findViewById<TextView>(R.id.support_url),
            WeakReference(this)
        )
    }

    private fun setErrorCode(errorCodeTextView:TextView) {
        val text = getString(R.string.ambermanager_all_display_error_code)
        // Replaces every "%error_code" token, so "Code: %error_code" with "E42" becomes "Code:
        // E42".
        val errorCodeText = text.replace("%error_code", errorCode)

        errorCodeTextView.text = errorCodeText
    }
}
