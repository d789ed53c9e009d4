/*
 * Draws and drives one equalizer band as a custom View. onDraw maps progress to a y position with
 * yOf, and onTouchEvent maps the finger's y back to progress with the inverse formula. While a
 * drag runs it keeps the parent from intercepting, so a scrolling container cannot take the
 * gesture. A disabled slider is drawn grey and ignores touches.
 */
package com.lanbefen.musicvideoplayer.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Vertical band slider of the equalizer: progress 0..3000, 1500 in the middle, 3000 at the top.
 * The bar is filled from the middle line to the thumb. Only drags report to the listener;
 * setProgress does not.
 */
class SeekBarEqualizer(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface OnSeekChange {
        fun onSeekChanged(progress: Int)
    }

    private val max = 3000
    private var progress = max / 2
    private var listener: OnSeekChange? = null
    private val density = resources.displayMetrics.density
    /**
     * A thumb radius is kept free at both ends so the thumb is never clipped.
     */
    private val thumbRadius = 10f * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 4f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 4f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setOnSeekChangeListener(listener: OnSeekChange) {
        this.listener = listener
    }

    fun setProgress(progress: Int) {
        // Out-of-range values are clamped: 4000 becomes 3000 and -5 becomes 0.
        this.progress = progress.coerceIn(0, max)
        invalidate()
    }

    fun refresh() {
        invalidate()
    }

    fun setEnable(enable: Boolean) {
        isEnabled = enable
        invalidate()
    }

    // y of a progress value: 3000 at the top of the travel, 0 at the bottom
    private fun yOf(value: Int): Float {
        val travel = height - 2 * thumbRadius
        // With height 220 px at density 1, thumbRadius is 10 and travel 200: 3000 maps to y 10,
        // 1500 to 110 and 0 to 210.
        return thumbRadius + travel * (max - value) / max
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = width / 2f
        trackPaint.color = Color.parseColor("#4DFFFFFF")
        fillPaint.color = if (isEnabled) Color.parseColor("#03A9F4") else Color.GRAY
        thumbPaint.color = if (isEnabled) Color.WHITE else Color.LTGRAY
        canvas.drawLine(x, thumbRadius, x, height - thumbRadius, trackPaint)
        val thumbY = yOf(progress)
        // For values over 1500 the fill runs above the middle line, for values under it below.
        canvas.drawLine(x, yOf(max / 2), x, thumbY, fillPaint)
        canvas.drawCircle(x, thumbY, thumbRadius, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on the down means no later event of that gesture comes here.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val travel = height - 2 * thumbRadius
                // Inverse of yOf: with the numbers above, y 60 gives 3000 - 50 / 200 * 3000 =
                // 2250. A finger beyond the track ends is clamped to 0 or 3000.
                val value = (max - (event.y - thumbRadius) / travel * max).toInt().coerceIn(0, max)
                // The listener hears only real changes, so holding still sends nothing.
                if (value != progress) {
                    progress = value
                    invalidate()
                    listener?.onSeekChanged(value)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Returning true after the down keeps the rest of the gesture coming here.
        return true
    }
}
