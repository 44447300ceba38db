/*
 * Shows this app's own version name on an about screen and closes the screen from a back arrow.
 * onCreate inflates the layout, reads the version name of this package from the package manager,
 * puts it into a string resource mask and then attaches the back-arrow handler.
 */
package com.rallatec.lnmanager.advancedPages

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.rallatec.lnmanager.R

/**
 * Advanced About Page.
 *
 */
class AboutActivity: Activity() {

    /**
     * Init.
     *
     * @param savedInstanceState Save the status.
     *
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.advanced_about_page)

        /** Get Version Name **/
        val apkVersionTextview = findViewById<TextView>(R.id.apk_version)
        val apkVersionMask = getString(R.string.ambermanager_advanced_about_apk_version)
        val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName: String = packageInfo.versionName
        // This is a plain text replacement of every %version token, so a mask of "Version
        // %version" with version name 2.1 shows "Version 2.1".
        apkVersionTextview.text = apkVersionMask.replace("%version", versionName)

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
