/*
 * Provides a focusable marker view that shows a 30dp icon at its bottom edge and passes focus,
 * draw, key and touch events to one MarkerListener. The styled orientation attribute picks which
 * icon is shown. Key presses become left or right moves with a multiplier that grows while keys
 * keep arriving, and any key release resets it. Touch gestures are reported with raw screen x. The
 * focus, draw and key paths check for a missing listener, but the touch path does not.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout

import com.lanbefen.musicvideoplayer.R

import kotlin.math.sqrt

class MarkerView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    internal var TAG: String = "MarkerView"
    /**
     * Counts onKeyDown calls since the last key up, including auto-repeats of a held key.
     */
    private var keyCount = 0
    private var listener: MarkerListener? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (this.listener != null) {
            listener!!.onMarkerDrawn()
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (gainFocus && this.listener != null) {
            listener!!.onMarkerFocused(this)
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The multiplier grows with the square root of the presses. keyCount 1 gives repeatCount 1
        // and multiplier 1, keyCount 6 gives 4 and 2, and keyCount 16 gives 9 and 3.
        keyCount++
        val repeatCount: Int = keyCount / 2 + 1
        val multiplier: Int = sqrt(repeatCount.toDouble()).toInt()
        if (this.listener != null) {
            // Only the left, right and center D-pad keys are consumed. Other keys, or any key
            // while no listener is set, fall through to super.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    listener!!.onMarkerMovedLeft(this, multiplier)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    listener!!.onMarkerMovedRight(this, multiplier)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    listener!!.onMarkerCenterPressed(this)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Resetting here makes the next press start again at multiplier 1.
        keyCount = 0
        if (this.listener != null) {
            listener!!.onKeyReleased()
        }
        return super.onKeyUp(keyCode, event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                // Taking focus here fires onFocusChanged, so onMarkerFocused reaches the listener
                // before onMarkerPressed.
                this.requestFocus()
                listener!!.onMarkerPressed(this, event.rawX)
            }

            MotionEvent.ACTION_MOVE -> listener!!.onMarkerDragged(this, event.rawX)
            MotionEvent.ACTION_UP -> listener!!.onMarkerReleased(this)
        }
        return true
    }

    fun setListener(listener: MarkerListener) {
        this.listener = listener
    }

    init {
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.MarkerView)
        // A value of 180 selects the right-facing icon, and any other value, or a missing
        // attribute, selects the left one.
        val orientation: Int = a.getInt(R.styleable.MarkerView_android_orientation, 0)
        val iv = ImageView(context)
        if (orientation == 180) iv.setImageResource(R.drawable.icon_marker_right)
        else iv.setImageResource(R.drawable.icon_marker_left)
        val width = 30f
        val widthPixel =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics()).toInt()
        val height = 30f
        val heightPixel =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, resources.getDisplayMetrics()).toInt()
        val params = LayoutParams(widthPixel, heightPixel)
        iv.setLayoutParams(params)
        // The rule is added to the same params object already set on iv, so it still applies when
        // iv is added.
        params.addRule(ALIGN_PARENT_BOTTOM)
        this.addView(iv)
        // Focusability is required for the key callbacks and onFocusChanged to fire at all.
        this.setFocusable(true)

        this.keyCount = 0
        this.listener = null

        a.recycle()
    }

    /**
     * velocity receives the key multiplier, and x is a raw screen coordinate rather than one local
     * to the view.
     */
    interface MarkerListener {
        fun onMarkerFocused(markerView: MarkerView)
        fun onMarkerMovedLeft(markerView: MarkerView, velocity: Int)
        fun onMarkerMovedRight(markerView: MarkerView, velocity: Int)
        fun onMarkerPressed(markerView: MarkerView, x: Float)
        fun onMarkerDragged(markerView: MarkerView, x: Float)
        fun onMarkerReleased(markerView: MarkerView)
        fun onMarkerCenterPressed(markerView: MarkerView)
        fun onMarkerDrawn()
        fun onKeyReleased()
    }
}
