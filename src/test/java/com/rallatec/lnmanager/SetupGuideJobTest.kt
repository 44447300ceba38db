/*
 * Plays the phone's side of the setup guide's QR join: the guide's pages, the permission answers,
 * a back camera for the scanner, detections fed to the scanner's processor and the Wi-Fi settings
 * result. guideScanPressed reaches the scan button, answer delivers a permission result,
 * openScanner builds QRCodeScanActivity on a camera and scan hands it a QR text. The join test
 * chains these steps and feeds each activity result back to the guide. v1 and v0 are the two
 * accepted QR JSON layouts, and the last test checks AmberQRCodeValidationObject's rules directly.
 */
package com.rallatec.lnmanager

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.util.Size
import android.util.SparseArray
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.rallatec.lnmanager.qrCodeUtilities.AmberQRCodeValidationObject
import com.rallatec.lnmanager.qrCodeUtilities.QRCodeAdvancedDetector
import com.rallatec.lnmanager.qrCodeUtilities.QRCodeScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.lang.ref.WeakReference
import java.nio.ByteBuffer

/**
 * Job 3: the setup guide's QR page, the camera permission, the scanner, and the Wi-Fi join that
 * ends on the device list. Only the phone's parts are played: camera, permission answers, the
 * barcode module's detections, the Wi-Fi settings screen's answer and the connected SSID.
 */
@RunWith(RobolectricTestRunner::class)
class SetupGuideJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A version 1 code, with QVER, PROD, SSID, WFPW and SMAC.
     */
    private val v1 = """{"QVER":1,"PROD":1,"SSID":"Amber1234","WFPW":"pw123456","SMAC":"00:11:22:33:44:55"}"""
    /**
     * A version 0 code, with SSID, wifi_password and encryption_type and no version field.
     */
    private val v0 = """{"SSID":"Amber1234","wifi_password":"pw123456","encryption_type":"WPA2"}"""

    /** Opens the guide as WelcomeActivity does, swipes to the last page and presses its scan button. */
    private fun guideScanPressed(): SetupGuideActivity {
        val intent = Intent(app, SetupGuideActivity::class.java).putExtra("Is First Time Run Amber Finder", true)
        val guide = Robolectric.buildActivity(SetupGuideActivity::class.java, intent).setup().get()
        val dots = listOf(R.id.dot1, R.id.dot2, R.id.dot3).map { guide.findViewById<View>(it) }
        // The first dot is selected on the first page.
        assertTrue(dots[0].isSelected)
        guide.findViewById<ViewPager>(R.id.workflow_view_pager).currentItem = 2
        // Idling the main looper lets the pager's page change reach the dots before they are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false, true), dots.map { it.isSelected })
        // Found by its ViewPager Index argument, since the pager may hold its other pages as well.
        val page = guide.supportFragmentManager.fragments.first { it.arguments?.getInt("ViewPager Index") == 2 }
        page.view!!.findViewById<Button>(R.id.setup_guide_scan_qrcode).performClick()
        // Pressing scan asks only for the camera, under the guide's camera request code.
        val request = shadowOf(guide).lastRequestedPermission
        assertEquals(SetupGuideActivity.REQUEST_CODE_CAMERA_PERMISSION, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        return guide
    }

    /** The system's answer to a permission request, as it calls the activity back. */
    private fun answer(activity: Activity, code: Int, granted: Boolean, vararg permissions: String) {
        // Granting or denying in the application first makes later permission checks agree with
        // the answer.
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The activity's callback is called directly, with one result per permission.
        activity.onRequestPermissionsResult(code, arrayOf(*permissions), IntArray(permissions.size) { result })
    }

    /** The phone's back camera, its preview surface once the window shows it. */
    private fun openScanner(intent: Intent): QRCodeScanActivity {
        // A back-facing camera with two output sizes, 1280x720 and 640x480.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(camera).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        val scanner = Robolectric.buildActivity(QRCodeScanActivity::class.java, intent).setup().get()
        // surfaceCreated is called by hand, on a copy of the callback list, so callbacks that
        // change the list during the loop don't disturb it.
        val holder = Shadow.extract<ShadowSurfaceView>(scanner.findViewById<SurfaceView>(R.id.surfaceview)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return scanner
    }

    /** Google Play services' barcode module hands a QR code to the processor the scanner registered. */
    private fun scan(scanner: QRCodeScanActivity, text: String) {
        // Reads the scanner's private detector, then the first field declared on Detector whose
        // type is Processor, which holds the handler the scanner registered.
        val detector = QRCodeScanActivity::class.java.getDeclaredField("qrCodeDetector").apply { isAccessible = true }.get(scanner)
        val field = Detector::class.java.declaredFields.first { it.type == Detector.Processor::class.java }
        @Suppress("UNCHECKED_CAST")
        val processor = field.apply { isAccessible = true }.get(detector) as Detector.Processor<Barcode>
        val items = SparseArray<Barcode>().apply { put(0, Barcode().apply { rawValue = text; format = Barcode.QR_CODE }) }
        // One QR barcode with the given raw text, passed on as coming from an operational
        // detector.
        processor.receiveDetections(Detector.Detections(items, Frame.Metadata(), true))
    }

    @Test
    fun qrJoinFromTheGuideOpensTheDeviceList() {
        val guide = guideScanPressed()
        answer(guide, SetupGuideActivity.REQUEST_CODE_CAMERA_PERMISSION, true, Manifest.permission.CAMERA)
        // Once the camera is granted, the guide starts the scanner for a result.
        val toScanner = shadowOf(guide).nextStartedActivityForResult
        assertEquals(SetupGuideActivity.REQUEST_CODE_WIFI_SSID_RECEIVED, toScanner.requestCode)
        val scanner = openScanner(toScanner.intent)
        scan(scanner, v1)
        // A valid code finishes the scanner with RESULT_OK, and its result intent is fed back to
        // the guide.
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(guide).receiveResult(toScanner.intent, Activity.RESULT_OK, shadowOf(scanner).resultIntent)

        // The scan result leads the guide to ask for location and Wi-Fi state permissions.
        assertEquals(SetupGuideActivity.REQUEST_CODE_WIFI_SETTING_PERMISSION, shadowOf(guide).lastRequestedPermission.requestCode)
        answer(guide, SetupGuideActivity.REQUEST_CODE_WIFI_SETTING_PERMISSION, true, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
        val toSettings = shadowOf(guide).nextStartedActivityForResult
        // Once these are granted, the guide opens the system's add-networks screen with a single
        // suggestion for the scanned SSID.
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, toSettings.intent.action)
        assertEquals(SetupGuideActivity.REQUEST_CODE_ADD_NETWORK, toSettings.requestCode)
        val offered = toSettings.intent.getParcelableArrayListExtra<WifiNetworkSuggestion>(Settings.EXTRA_WIFI_NETWORK_LIST)!!
        assertEquals("Amber1234", offered.single().ssid)

        // The user accepts in Settings and the phone joins the device's network.
        val info = ShadowWifiInfo.newInstance()
        // The phone now reports a connection to the scanned SSID.
        shadowOf(info).setSSID("Amber1234")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // Cleared so that waitForStarted finds the activity the settings result leads to, not an
        // earlier one.
        shadowOf(guide).clearNextStartedActivities()
        shadowOf(guide).receiveResult(toSettings.intent, Activity.RESULT_OK, null)

        // The guide then opens the device list, shows the success toast and finishes.
        assertEquals(AmberListActivity::class.java.name, waitForStarted(guide).component!!.className)
        assertEquals(app.getString(R.string.ambermanager_scan_qrcode_connect_success), ShadowToast.getTextOfLatestToast())
        assertTrue(guide.isFinishing)
    }

    @Test
    fun cameraPermissionDeniedShowsToast() {
        val guide = guideScanPressed()
        answer(guide, SetupGuideActivity.REQUEST_CODE_CAMERA_PERMISSION, false, Manifest.permission.CAMERA)
        assertEquals(app.getString(R.string.ambermanager_scanqrcode_nocamera_permission), ShadowToast.getTextOfLatestToast())
        // Because of the null-safe chain, having no started activity also passes.
        assertNotEquals(QRCodeScanActivity::class.java.name, shadowOf(guide).nextStartedActivity?.component?.className)
    }

    @Test
    fun nonAmberQrTextIsNotSupportedAndScanningGoesOn() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = openScanner(Intent(app, QRCodeScanActivity::class.java))
        // A standard Wi-Fi QR text is refused with a toast, and the scanner keeps running.
        scan(scanner, "WIFI:S:Home;T:WPA;P:secret123;;")
        assertEquals(app.getString(R.string.ambermanager_scan_qrcode_not_support), ShadowToast.getTextOfLatestToast())
        assertFalse(scanner.isFinishing)
        scan(scanner, v0)
        assertTrue(scanner.isFinishing)
        // An accepted code is returned unchanged under the QRCode Content extra.
        assertEquals(v0, shadowOf(scanner).resultIntent.getStringExtra("QRCode Content"))
    }

    @Test
    fun scanningGoesOnAfterTheAppReturnsFromTheBackground() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = openScanner(Intent(app, QRCodeScanActivity::class.java))
        // Cast to Detector<*> so that receiveFrame can be called on it below.
        val detector = QRCodeScanActivity::class.java.getDeclaredField("qrCodeDetector").apply { isAccessible = true }.get(scanner) as Detector<*>
        // The barcode module reads the code held to the camera until it is released.
        val module = object : Detector<Barcode>() {
            var released = false
            // Returns the code only until release, so a release during the surface cycle would
            // make the final check fail.
            override fun detect(frame: Frame) = SparseArray<Barcode>().apply { if (!released) put(0, Barcode().apply { rawValue = v0 }) }
            override fun release() { released = true }
        }
        // Replacing the scanner detector's delegate field puts this module in place.
        QRCodeAdvancedDetector::class.java.getDeclaredField("delegate").apply { isAccessible = true }.set(detector, module)
        val holder = Shadow.extract<ShadowSurfaceView>(scanner.findViewById<SurfaceView>(R.id.surfaceview)).fakeSurfaceHolder
        // Destroying and re-creating the surface plays the app leaving for the background and
        // coming back.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // A 16x16 NV21 frame takes 16*16*3/2 = 384 bytes; this module ignores the image data.
        detector.receiveFrame(Frame.Builder().setImageData(ByteBuffer.allocate(384), 16, 16, ImageFormat.NV21).build())
        // The scanner finishes only if the frame still reaches its processor after the surface
        // came back.
        assertTrue(scanner.isFinishing)
    }

    @Test
    fun validationRulesForV0AndV1() {
        // The cases below show the required fields per layout: v0 needs encryption_type, v1 needs
        // SMAC, and neither the SSID nor the password may be empty.
        val check = AmberQRCodeValidationObject(WeakReference(app))
        assertTrue(check.isQRCodeValid(v0))
        assertTrue(check.isQRCodeValid(v1))
        listOf(
            """{"SSID":"Amber1234","wifi_password":"pw123456"}""",                              // v0 lacks encryption_type
            """{"SSID":"","wifi_password":"pw123456","encryption_type":"WPA2"}""",              // empty SSID
            """{"QVER":1,"PROD":1,"SSID":"Amber1234","WFPW":"pw123456"}""",                     // v1 lacks SMAC
            """{"QVER":1,"PROD":1,"SSID":"Amber1234","WFPW":"","SMAC":"00:11:22:33:44:55"}""", // empty WFPW
            "Amber1234"
        ).forEach { assertFalse(it, check.isQRCodeValid(it)) }

        // One object parses both codes in turn; v1 yields WPA2 as its encryption, although the
        // code gives none.
        val parsed = AmberQRCodeValidationObject(WeakReference(app))
        assertTrue(parsed.analysisQRCode(v1))
        assertEquals(listOf(1, "Amber1234", "pw123456", "WPA2"), listOf(parsed.version, parsed.ssid, parsed.wifiPassword, parsed.encryptionMethod))
        assertTrue(parsed.analysisQRCode(v0))
        // The later v0 parse sets version back to 0 on the same object.
        assertEquals(0, parsed.version)
        // Plain text is not parsed.
        assertFalse(AmberQRCodeValidationObject(WeakReference(app)).analysisQRCode("Amber1234"))
    }
}
