/*
 * Supplies three pages of WaitAndPromoteViewPagerFragment. Each page is a new instance whose
 * arguments hold its position under "ViewPager Index".
 */
package com.rallatec.lnmanager.installingUtilities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.rallatec.lnmanager.installingPages.WaitAndPromoteViewPagerFragment

/**
 * 用來做 WaitAndPromoteViewPagerFragment 的 adapter，
 * 他的使用方法有點像服務人員，要產生 fragment 時他認為那是可以丟棄的工具，並保留 state 在 framework 上，
 * 要重新使用那個 fragment 的時候在個別 remake。
 */
internal class WaitAndPromotePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val fragment = WaitAndPromoteViewPagerFragment()
        val bundle = Bundle().apply { putInt("ViewPager Index", position) }
        fragment.arguments = bundle
        return fragment
    }

    override fun getCount(): Int {
        // A fixed count, so getItem is asked for positions 0 to 2.
        return 3
    }

}
