/*
 * Builds one page of the promotional pager, choosing its title, subtitle and image from the
 * integer under "ViewPager Index" in the arguments. Indexes 0, 1 and 2 each map to one set of
 * string and drawable resources. Any other value, or missing arguments, leaves the layout's
 * defaults in place.
 */
package com.rallatec.lnmanager.installingPages

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.rallatec.lnmanager.R

class WaitAndPromoteViewPagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.wait_promote_viewpager_page, container, false)
        val promoteTitle: TextView = v.findViewById(R.id.promote_title)
        val promoteSubtitle: TextView = v.findViewById(R.id.promote_subtitle)
        val promoteImg: ImageView = v.findViewById(R.id.promote_img)

        val data = arguments

        // get returns Any?, so only a boxed Int equal to 0, 1 or 2 matches; a Long or String index
        // falls through with no branch taken.
        when (data?.get("ViewPager Index")) {
            0 -> {
                promoteTitle.text = requireContext().getString(R.string.ambermanager_all_marketing1_title)
                promoteSubtitle.text = requireContext().getString(R.string.ambermanager_all_marketing1_explanation)
                promoteImg.setImageResource(R.drawable.promote_img1)
            }
            1 -> {
                promoteTitle.text = requireContext().getString(R.string.ambermanager_all_marketing2_title)
                promoteSubtitle.text = requireContext().getString(R.string.ambermanager_all_marketing2_explanation)
                promoteImg.setImageResource(R.drawable.promote_img2)
            }
            2 -> {
                promoteTitle.text = requireContext().getString(R.string.ambermanager_all_marketing3_title)
                promoteSubtitle.text = requireContext().getString(R.string.ambermanager_all_marketing3_explanation)
                promoteImg.setImageResource(R.drawable.promote_img3)
            }
        }

        return v
    }
}
