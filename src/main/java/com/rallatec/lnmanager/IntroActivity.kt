/*
 * Intro screen whose setup button opens WelcomeActivity and finishes itself. The button's touch
 * listener shrinks it on press by a fixed ratio, growing its margins by the space lost so
 * neighbouring views stay in place. It restores the saved size and margins on release or cancel.
 */
package com.rallatec.lnmanager

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

class IntroActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // Setting click events for setup button
        val setupButton = findViewById<Button>(R.id.button_intro_setup)
        // A ratio of 0.98 shrinks the button to 98% of its size while pressed.
        setupButton.setOnTouchListener(setupButtonEffect(0.98))
        setupButton.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, WelcomeActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * ZoomOut Listener effect for button
     */
    private class setupButtonEffect constructor(val scaleRatio: Double) : View.OnTouchListener {
        /**
         * The old values are captured on ACTION_DOWN; isLayoutSaved makes ACTION_UP or
         * ACTION_CANCEL restore only after a successful capture, and only once.
         */
        private var isLayoutSaved = false
        private var oldWidth: Int = 0
        private var oldHeight: Int = 0
        private var oldMarginStart: Int = 0
        private var oldMarginEnd: Int = 0
        private var oldMarginTop: Int = 0
        private var oldMarginBottom: Int = 0
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    // Scaling out
                    // Non-positive rate
                    if (scaleRatio <= 0) {
                        // Returning here leaves isLayoutSaved false, so the matching UP does
                        // nothing.
                        return false
                    }
                    // The cast assumes the button's parent is a LinearLayout; any other parent
                    // makes it throw ClassCastException.
                    val layoutParams = v.layoutParams as LinearLayout.LayoutParams

                    // Save old button layout parameters
                    oldWidth = v.width
                    oldHeight = v.height
                    oldMarginStart = layoutParams.marginStart
                    oldMarginEnd = layoutParams.marginEnd
                    oldMarginTop = layoutParams.topMargin
                    oldMarginBottom = layoutParams.bottomMargin
                    isLayoutSaved = true
                    // For example, a 201px width with ratio 0.98 gives 196.98, which toInt
                    // truncates to 196.
                    val width = (oldWidth * scaleRatio).toInt()
                    val height = (oldHeight * scaleRatio).toInt()

                    // Set new button width and height
                    layoutParams.width = width
                    layoutParams.height = height
                    // Set new Horizontal margins
                    val hMarginDiff1 = (oldWidth - width) / 2
                    val hMarginDiff2 = (oldWidth - width) - hMarginDiff1
                    val hMarginNew1 = oldMarginStart + hMarginDiff1
                    val hMarginNew2 = oldMarginEnd + hMarginDiff2
                    // Margins can go negative only when the ratio is above 1, e.g. 1.1 with zero
                    // margins; then only the size changes and the margins are left as they were.
                    if (hMarginNew1 >= 0 && hMarginNew2 >= 0) {
                        layoutParams.marginStart = hMarginNew1
                        layoutParams.marginEnd = hMarginNew2
                    } else {
                        debugMsg(Log.WARN, "H margin is negative: $hMarginNew1, $hMarginNew2")
                    }
                    // Set new Vertical margins
                    val vMarginDiff1 = (oldHeight - height) / 2
                    val vMarginDiff2 = (oldHeight - height) - vMarginDiff1
                    val vMarginNew1 = oldMarginTop + vMarginDiff1
                    val vMarginNew2 = oldMarginBottom + vMarginDiff2
                    if (vMarginNew1 >= 0 && vMarginNew2 >= 0) {
                        layoutParams.topMargin = vMarginNew1
                        layoutParams.bottomMargin = vMarginNew2
                    } else {
                        debugMsg(Log.WARN, "V margin is negative: $vMarginNew1, $vMarginNew2")
                    }
                    // Reassigning layoutParams requests a new layout, so the size and margin
                    // changes take effect.
                    v.layoutParams = layoutParams
                }

                // Original size parameters are saved
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->                 // Scaling back
                    if (isLayoutSaved) {
                        val layoutParams = v.layoutParams as LinearLayout.LayoutParams

                        // restore original width and height
                        layoutParams.width = oldWidth
                        layoutParams.height = oldHeight
                        // restore horizontal margins
                        layoutParams.marginStart = oldMarginStart
                        layoutParams.marginEnd = oldMarginEnd
                        // restore vertical margins
                        layoutParams.topMargin = oldMarginTop
                        layoutParams.bottomMargin = oldMarginBottom
                        // Restores the exact saved values, not values recomputed from the ratio,
                        // so truncation in the shrink cannot accumulate over presses.
                        v.layoutParams = layoutParams
                        isLayoutSaved = false
                    }

            }
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false
        }
    }
}
