package com.rallatec.lnmanager.installingPages

import android.Manifest
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.rallatec.lnmanager.R
import com.rallatec.lnmanager.SetupGuideActivity

/**
 * One page of the setup guide in SetupGuideActivity. The last page starts the QR join.
 */
class SetupGuideViewPagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.setup_guide_viewpager_page, container, false)
        val guideTitle: TextView = v.findViewById(R.id.setup_guide_title)
        val guideExplanation: TextView = v.findViewById(R.id.setup_guide_explanation)
        val scanQRCodeButton: Button = v.findViewById(R.id.setup_guide_scan_qrcode)

        val data = arguments

        // The index is stored as an Int by SetupGuideViewPagerAdapter.
        when (data?.get("ViewPager Index")) {
            0 -> {
                guideTitle.text = requireContext().getString(R.string.ambermanager_setup_guide_step1_title)
                guideExplanation.text = requireContext().getString(R.string.ambermanager_setup_guide_step1_explanation)
            }
            1 -> {
                guideTitle.text = requireContext().getString(R.string.ambermanager_setup_guide_step2_title)
                guideExplanation.text = requireContext().getString(R.string.ambermanager_setup_guide_step2_explanation)
            }
            2 -> {
                guideTitle.text = requireContext().getString(R.string.ambermanager_setup_guide_step3_title)
                guideExplanation.text = requireContext().getString(R.string.ambermanager_setup_guide_step3_explanation)
                scanQRCodeButton.visibility = View.VISIBLE
                scanQRCodeButton.setOnClickListener {
                    // The request is made by the activity, so the result reaches
                    // SetupGuideActivity.onRequestPermissionsResult with this raw request code; a
                    // grant there opens QRCodeScanActivity.
                    ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.CAMERA),
                        SetupGuideActivity.REQUEST_CODE_CAMERA_PERMISSION)
                }
            }
        }

        return v
    }
}
