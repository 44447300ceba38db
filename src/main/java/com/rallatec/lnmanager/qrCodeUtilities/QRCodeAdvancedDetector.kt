/*
 * Wraps another barcode detector, running it first on each frame as given and then on a
 * color-inverted grayscale copy, and returns the first non-empty result. lastFound keeps the index
 * of the variant that last produced a detection, so the next call tries that variant first. The
 * variants are lambdas, so the inverted copy is built only when it is tried. Focus, operational
 * state and release are passed to the wrapped detector.
 */
package com.rallatec.lnmanager.qrCodeUtilities

import android.graphics.ImageFormat
import android.util.SparseArray

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode

import java.nio.ByteBuffer

class QRCodeAdvancedDetector(
        private val delegate: Detector<Barcode>
) : Detector<Barcode>() {

    /**
     * Index into the frame variants: 0 is the original frame, 1 is the inverted copy.
     */
    var lastFound: Int = 0

    override fun isOperational(): Boolean {
        return delegate.isOperational
    }

    override fun setFocus(id: Int): Boolean {
        return delegate.setFocus(id)
    }

    override fun detect(originalFrame: Frame): SparseArray<Barcode> {
        val frames = listOf<() -> Frame>(
                {
                    originalFrame
                },
                {
                    // Color-inverted copy of the grayscale image, for light-on-dark codes
                    val frameBuilder = Frame.Builder()
                    val originalArray = originalFrame.grayscaleImageData.array()
                    val invertedArray = ByteArray(originalArray.size)
                    (originalArray.size - 1).let {
                        (0 .. it).forEach { index ->
                            val b = originalArray[index].toLong()
                            // Keeping the low 8 bits gives 255 minus the unsigned pixel value,
                            // e.g. 16 becomes 239 and 255 (stored as -1) becomes 0.
                            invertedArray[index] = (0xFFFFFFFFL - b).toByte()
                        }
                    }

                    // The inverted grayscale bytes are labelled NV21 and given the original
                    // frame's width, height and rotation.
                    val wrap = ByteBuffer.wrap(invertedArray)
                    frameBuilder
                            .setImageData(wrap, originalFrame.metadata.width, originalFrame.metadata.height, ImageFormat.NV21)
                            .setRotation(originalFrame.metadata.rotation)
                            .build()
                })

        // Try the frame variant that last produced a detection first
        val order = listOf(lastFound) + ((0 .. frames.size - 1) - lastFound)

        // With lastFound = 1, the order is [1, 0].
        order.forEach {
            val frame = frames[it]()
            val result = delegate.detect(frame)
            if(result.size() != 0){
                lastFound = it
                return result
            }
        }
        // Returned when neither variant yields any barcode.
        return SparseArray()
    }

    override fun release() {
        super.release()
        delegate.release()
    }
}
