/*
 * Runs the advanced settings screen: a two-page ViewPager for the system and router groups, a
 * bottom navigation bar that switches between them, and a locked left drawer with help, about,
 * report, register, power off and restart entries. onCreate first copies intent extras into
 * companion fields, then builds the drawer, the bottom bar and the pager, whose starting page
 * depends on the wanted function passed in. A bottom-bar tap sets the pager page from the menu
 * item's order. A page change checks the matching bar item, shows or hides the drawer footer and,
 * on the router page, asks the router fragment to check wizard mode. The companion fields are
 * shared state, and onDestroy clears the admin name and the router authentication.
 */
package com.rallatec.lnmanager

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.rallatec.lnmanager.advancedPages.AboutActivity
import com.rallatec.lnmanager.advancedPages.HelpActivity
import com.rallatec.lnmanager.advancedPages.RouterGroupFragment
import com.rallatec.lnmanager.advancedPages.SystemGroupFragment
import com.rallatec.lnmanager.advancedPages.SystemTabFragment
import com.rallatec.lnmanager.advancedUtilities.RebootOrPowerOffAsyncTask
import com.rallatec.lnmanager.amberRouterUtilities.RouterManager
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

class AdvancedSettingsActivity : AppCompatActivity() {
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var viewPager: ViewPager

    /**
     * Set by PagerAdapter.getItem when the page 1 fragment is created; while it is null, back
     * handling and the wizard check skip it.
     */
    private var routerGroupFragment: RouterGroupFragment? = null

    companion object {
        /**
         * Cleared to an empty string in onDestroy.
         */
        var AmberCloudAdmin = ""
        var isVolumeEncrypted: Boolean = false
        var isAutoLogin: Boolean = false

        /**
         * Read once in setViewPager: ROUTER opens page 1 and is then cleared, so a later
         * setViewPager call starts on page 0 unless it is set again.
         */
        var wantedFunctionFromCompletePage
                : InitializationCompleteActivity.WantedFunctionInAdvancedPage? = null

        /**
         * Posts usertype "all" to the user list detail endpoint on port 80 of the connected IP. It
         * returns the data of the first attempt whose success data parses without a JSONException.
         */
        fun getUserDetail(): String {
            var data = JSONObject()
            data.put("usertype", "all")

            val url = NetworkRequestFunctions.buildRequestUrl(
                "http://",
                GeneralFunctionsVariables.connectedAmberIp,
                "80", "/api/user/get_user_list_detail"
            )

            var responseData = ""
            // 0..4 is inclusive, so there are at most five attempts, with no delay between them.
            for (i in 0..4) {
                // Each attempt gets a fresh error object, which is wrapped with the authorization
                // code.
                val errorDataJsonObject = JSONObject()
                val response = NetworkRequestFunctions.sendRequest(
                    url,
                    data,
                    "POST",
                    NetworkRequestFunctions.getJsonObjectWithAuth(
                        errorDataJsonObject,
                        "authorization_code"
                    ),
                    NetworkRequestFunctions.DEFAULT_TIMEOUT
                )

                try {
                    responseData = NetworkRequestFunctions.getSuccessResponseData(response)
                    break
                } catch (responseEx: JSONException) {
                    debugMsg("json exception in getUserDetail in AdvancedSettingsActivity")
                    continue
                }
            }
            // Stays an empty string if all five attempts throw.
            return responseData
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setViewPager, which reads wantedFunctionFromCompletePage to pick the
        // first page.
        setGlobalVariableFromIntent()
        setContentView(R.layout.advanced_settings_page)

        val leftNavigation: NavigationView = findViewById(R.id.left_navigation)
        setLeftNavigation(leftNavigation)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // Locked closed, so a swipe cannot open the drawer; openDrawer can still open it from
        // code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The bar and the pager both sit inside the bottom_navigator_and_content view, so each
        // lookup goes through it.
        bottomNavigationView = findViewById<View>(R.id.bottom_navigator_and_content)
            .findViewById(R.id.bottom_navigation)
        setBottomNavigationView(bottomNavigationView)
        viewPager = findViewById<View>(R.id.bottom_navigator_and_content).findViewById(R.id.view_pager)
        setViewPager(viewPager)
    }

    private fun setGlobalVariableFromIntent() {
        if (intent.extras != null) {
            val bundle = intent.extras!!
            // getBoolean returns false when the key is absent.
            isAutoLogin = bundle.getBoolean("Is Auto Login After Installation")

            // Only overwritten when the key is present; otherwise the value from before is kept.
            if (bundle.containsKey("Wanted Function In Advanced Page")) {
                wantedFunctionFromCompletePage = bundle.getSerializable(
                    "Wanted Function In Advanced Page"
                ) as InitializationCompleteActivity.WantedFunctionInAdvancedPage
            }
        }
    }

    override fun onBackPressed() {
        // On the router page, back first steps through the router fragment's child pages while
        // allowBack is true. Any other case falls through to the default, which finishes the
        // activity.
        if (viewPager.currentItem == 1) {
            if (routerGroupFragment != null) {
                if (routerGroupFragment!!.allowBack()) {
                    routerGroupFragment!!.goPreviousChildFragment()
                    return
                }
            }
        }

        super.onBackPressed()
    }

    private fun setLeftNavigation(leftNavigation: NavigationView) {
        val navigationTitle: TextView = leftNavigation.findViewById(R.id.drawer_title)
        navigationTitle.text = GeneralFunctionsVariables.connectedAmberName

        // set navigation
        leftNavigation.findViewById<LinearLayout>(R.id.item_find_other_amber).setOnClickListener {
            // Raises the flag on AmberListActivity, then finishes this screen.
            AmberListActivity.doFindingAmberAgain = true
            finish()
        }

        leftNavigation.findViewById<LinearLayout>(R.id.item_help).setOnClickListener {
            Intent(this, HelpActivity::class.java).apply {
                startActivity(this)
            }
        }

        leftNavigation.findViewById<LinearLayout>(R.id.item_about).setOnClickListener {
            Intent(this, AboutActivity::class.java).apply {
                startActivity(this)
            }
        }

        leftNavigation.findViewById<LinearLayout>(R.id.item_report).setOnClickListener {
            GeneralFunctionsVariables.reportIssue(this)
        }

        leftNavigation.findViewById<LinearLayout>(R.id.item_register).setOnClickListener {
            GeneralFunctionsVariables.openLink(this, "https://www.registration.example", null, null)
        }

        leftNavigation.findViewById<LinearLayout>(R.id.power_off_block).setOnClickListener {
            showConfirmationDialog(true)
        }

        leftNavigation.findViewById<TextView>(R.id.restart).setOnClickListener {
            showConfirmationDialog(false)
        }
    }

    /**
     * isPowerOff picks the title and content strings and is passed on to the task, so one dialog
     * serves both power off and restart.
     */
    private fun showConfirmationDialog(isPowerOff: Boolean) {
        val powerOffDialog = Dialog(this)
        powerOffDialog.setContentView(R.layout.text_with_cancel_ok_dialog)
        powerOffDialog.findViewById<TextView>(R.id.title).text = getString(
            if (isPowerOff) R.string.ambermanager_storagemain_poweroff_storage_title
            else R.string.ambermanager_storagemain_restart_storage_title
        )
        powerOffDialog.findViewById<TextView>(R.id.description).text = getString(
            if (isPowerOff) R.string.ambermanager_storagemain_poweroff_storage_content
            else R.string.ambermanager_storagemain_restart_storage_content
        )

        powerOffDialog.findViewById<TextView>(R.id.cancel).setOnClickListener {
            powerOffDialog.dismiss()
        }

        powerOffDialog.findViewById<TextView>(R.id.ok).setOnClickListener {
            // power off or restart
            @Suppress("DEPRECATION")
            RebootOrPowerOffAsyncTask(WeakReference(this), WeakReference(this), isPowerOff)
                .executeOnExecutor(Executors.newCachedThreadPool())
            powerOffDialog.dismiss()
        }

        powerOffDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        AmberCloudAdmin = ""
        // Drops the router session together with the admin name when this screen ends.
        RouterManager.getRouter().resetAuthentication()
    }

    private fun setBottomNavigationView(bottomNavigation: BottomNavigationView) {
        bottomNavigation.setOnNavigationItemSelectedListener(NavigationItemListener())
        // A null tint list keeps each icon's own colours instead of a uniform tint.
        bottomNavigation.itemIconTintList = null  // to display color of icons
    }

    private fun setViewPager(viewPager: ViewPager) {
        val fragmentManager = supportFragmentManager
        viewPager.adapter = PagerAdapter(fragmentManager)
        viewPager.addOnPageChangeListener(PageChangeListener())

        if (wantedFunctionFromCompletePage
            == InitializationCompleteActivity.WantedFunctionInAdvancedPage.ROUTER) {
            // Opens the router page and clears the request so it is used only once.
            viewPager.currentItem = 1
            wantedFunctionFromCompletePage = null
        } else {
            viewPager.currentItem = 0
        }

        // With only two pages, a limit of 2 keeps both fragments alive while the user switches
        // between them.
        viewPager.offscreenPageLimit = 2
    }

    private inner class NavigationItemListener : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // The menu item's order is used as the page index, so the menu orders must be 0 and 1
            // to match the pages.
            viewPager.currentItem = item.order
            return true
        }
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

        override fun onPageSelected(position: Int) {
            // Keeps the bottom bar in step when the page changes by swipe or in code, assuming
            // menu positions match page positions.
            bottomNavigationView.menu.getItem(position).isChecked = true
            showDrawerFooterBarIfAvailable(position)

            // Runs on every selection of page 1, including the initial jump there from
            // setViewPager.
            if (position == 1 && routerGroupFragment != null) {
                routerGroupFragment!!.checkWizardMode()
            }
        }

        override fun onPageScrollStateChanged(state: Int) { }
    }

    private inner class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private var recordSystemGroupFragment: SystemGroupFragment? = null

        override fun getCount(): Int {
            // Two pages; the else branch of getItem is reached only for other positions.
            return 2
        }

        /**
         * FragmentPagerAdapter calls getItem only when the manager has no fragment for a position
         * yet. Fragments restored after recreation therefore do not pass through here, and
         * routerGroupFragment can stay null.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    val systemGroupFragment = SystemGroupFragment()
                    recordSystemGroupFragment = systemGroupFragment
                    systemGroupFragment
                }

                1 -> {
                    val newRouterGroupFragment = RouterGroupFragment()
                    routerGroupFragment = newRouterGroupFragment
                    newRouterGroupFragment
                }
                else -> SystemTabFragment()
            }
        }
    }

    fun openDrawer() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.openDrawer(GravityCompat.START, true)
    }

    /**
     * The drawer footer with the power controls is visible only while the system page (position 0)
     * is shown.
     */
    fun showDrawerFooterBarIfAvailable(position: Int) {
        findViewById<DrawerLayout>(R.id.drawer_layout)
            .findViewById<View>(R.id.left_navigation)
            .findViewById<RelativeLayout>(R.id.footer_view).visibility =
                if (position == 0) View.VISIBLE else View.GONE
    }
}
