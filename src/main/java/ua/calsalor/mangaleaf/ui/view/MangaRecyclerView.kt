/*
 * A RecyclerView that turns confirmed single taps anywhere on it into performClick, so a click
 * listener set on the list itself fires. Each constructor builds the gesture detector through
 * init. Touches still reach the children as usual.
 */
package ua.calsalor.mangaleaf.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

class MangaRecyclerView : RecyclerView {

    private lateinit var gestureDetectorCompat : GestureDetectorCompat

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        gestureDetectorCompat = GestureDetectorCompat(context, ClickListener())
    }

    // Single taps on the list are forwarded as clicks on this view
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The detector sees every event first and its result is ignored, so scrolling and item
        // touches go on unchanged.
        gestureDetectorCompat.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    private inner class ClickListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * This fires only after the double-tap timeout passes with no second tap.
         */
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            performClick()

            return true
        }

        override fun onDown(e: MotionEvent?): Boolean {
            // Claiming the down event lets the detector follow the gesture until the tap is
            // confirmed.
            return true
        }
    }

}
