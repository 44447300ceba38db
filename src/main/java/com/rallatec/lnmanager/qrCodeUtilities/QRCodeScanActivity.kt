/*
 * Shows a camera preview and finishes with the text of the first QR code that
 * AmberQRCodeValidationObject accepts. onCreate picks the camera output size closest to the
 * screen, uses it to size both the camera source and the preview view, and chains BarcodeDetector
 * into QRCodeAdvancedDetector and then into CameraSource. The camera starts when the preview
 * surface is created, provided camera permission is granted, and stops when the surface is
 * destroyed. An accepted code is returned under the "QRCode Content" extra with RESULT_OK, and a
 * rejected one shows a short toast.
 */
package com.rallatec.lnmanager.qrCodeUtilities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.DisplayMetrics
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.rallatec.lnmanager.R

import java.io.IOException
import java.lang.ref.WeakReference

import kotlin.math.abs

class QRCodeScanActivity : Activity() {

    private lateinit var imageDimension: Size
    /**
     * The validator only checks that this reference is non-null, so validation fails once the
     * activity has been collected.
     */
    private val amberQRCodeValidationObject = AmberQRCodeValidationObject(WeakReference(this))
    private lateinit var cameraSource: CameraSource
    private lateinit var qrCodeDetector: QRCodeAdvancedDetector
    private lateinit var surfaceView: SurfaceView
    private lateinit var toast: Toast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scan_qrcode_page)

        val barcodeDetector = BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build()

        qrCodeDetector = QRCodeAdvancedDetector(barcodeDetector)

        // Must run before the camera source and view sizing, which both read imageDimension; if it
        // returns without assigning it (exception or null map), those reads throw
        // UninitializedPropertyAccessException.
        setCameraSize()

        // Height goes in as the requested width and width as the height, reversing the swap made
        // in setCameraSize.
        cameraSource = CameraSource.Builder(this, qrCodeDetector)
                .setRequestedPreviewSize(imageDimension.height, imageDimension.width)
                .setAutoFocusEnabled(true)
                .build()

        surfaceView = findViewById(R.id.surfaceview)

        setSurfaceViewSize()

        addSurfaceHolder()

        // A single toast is created here so the processor can check whether it is already showing
        // instead of stacking new ones.
        toast = Toast.makeText(this, getString(R.string.ambermanager_scan_qrcode_not_support), Toast.LENGTH_SHORT)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released here, not with the surface, which is created again when the user returns.
        qrCodeDetector.release()
    }

    private fun addSurfaceHolder() {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // The processor is attached again each time the surface is created.
                        setDetectorProcess(qrCodeDetector)
                        cameraSource.start(surfaceView.holder)
                    } else {
                        Toast.makeText(this@QRCodeScanActivity, getString(R.string.ambermanager_scanqrcode_nocamera_permission), Toast.LENGTH_LONG).show()
                        // Finishing without setResult leaves the caller with RESULT_CANCELED.
                        this@QRCodeScanActivity.finish()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Only stopped, not released, so the same camera source can start again on the
                // next surfaceCreated.
                cameraSource.stop()
            }
        })
    }

    private fun setSurfaceViewSize() {
        val params = surfaceView.layoutParams
        params.width = imageDimension.width
        params.height = imageDimension.height
        surfaceView.layoutParams = params
    }

    private fun setDetectorProcess(qrCodeDetector: QRCodeAdvancedDetector) {
        qrCodeDetector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                detections.detectedItems.size().also {
                    0.until(it).forEach {
                        val barcode = detections.detectedItems.valueAt(it)
                        // Only the check runs here; the raw text is returned for the caller to
                        // parse.
                        if (amberQRCodeValidationObject.isQRCodeValid(barcode.rawValue)) {
                            Intent().apply {
                                putExtra("QRCode Content", barcode.rawValue)
                            }
                                    .also {
                                        setResult(Activity.RESULT_OK, it)
                                        finish()
                                    }
                        } else if (toast.view?.isShown != true) { toast.show() }
                    }
                }
            }
        })
    }

    /**
     * Picks the size with the smallest sum of width and height differences, keeping the first size
     * on ties, e.g. for 1920x1080, 1280x720 scores 1000 and 1920x1088 scores 8; an empty array
     * returns 0x0.
     */
    private fun chooseDesiredSize(sizeList: Array<Size>, desireW: Int, desireH: Int): Size {

        var desiredSize = Size(0,0)
        var desiredDiff = Integer.MAX_VALUE

        sizeList.forEach { size ->
            val diff = abs(size.width - desireW) + abs(size.height - desireH)
            if (diff < desiredDiff){
                desiredSize = size
                desiredDiff = diff
            }
        }

        return desiredSize
    }

    /**
     * Returns the first front-facing camera, otherwise "0"; the !! throws if a camera does not
     * report its lens facing.
     */
    private fun getFrontCameraId(cameraList: Array<String>, manager: CameraManager): String {
        cameraList.forEach {
            val characteristics = manager.getCameraCharacteristics(it)
            if (characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_FRONT){
                return it
            }
        }

        return "0"
    }

    private fun setCameraSize() {
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIdList = manager.cameraIdList
            val cameraId = getFrontCameraId(cameraIdList, manager)
            val characteristics = manager.getCameraCharacteristics(cameraId)
            // When the map is null, imageDimension is left unassigned.
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

            map?.also {
                val presizes = map.getOutputSizes(SurfaceTexture::class.java)

                val dm = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(dm)
                // The screen height is passed as the desired width, e.g. a 1080x1920 portrait
                // screen asks for 1920x1080, matching landscape camera sizes.
                imageDimension = chooseDesiredSize(presizes, dm.heightPixels, dm.widthPixels)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (sec: SecurityException) {
        }
    }
}
