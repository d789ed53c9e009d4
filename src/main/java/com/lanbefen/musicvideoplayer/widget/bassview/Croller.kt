/*
 * Draws a knob as a faint 270-degree track, a coloured arc up to the progress, and a dot on the
 * knob pointing at the arc's end. It turns a touch into progress from the finger's angle around
 * the centre. onDraw and onTouchEvent both use START and SWEEP, so drawn and touched angles agree.
 * When disabled, the knob is drawn grey and ignores touches.
 */
package com.lanbefen.musicvideoplayer.widget.bassview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Rotary knob with progress 0..10 (the activity stores progress * 100, the 0..1000 strength of
 * bass boost and virtualizer). The arc runs 270 degrees clockwise from the lower left; turning it
 * by touch reports the new progress, setProgress does not.
 */
class Croller(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Eleven steps from 0 to 10, each worth 27 degrees of arc.
     */
    private val max = 10
    private var progress = 0
    private var listener: ((Int) -> Unit)? = null
    private val density = resources.displayMetrics.density
    private val arcRect = RectF()
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#333333") }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setProgress(progress: Int) {
        this.progress = progress.coerceIn(0, max)
        invalidate()
    }

    fun setOnProgressChangedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Redraws so the accent colour follows the enabled state.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The stroke width is subtracted so the arc's stroke stays inside the view.
        val radius = min(cx, cy) - arcPaint.strokeWidth
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
        val accent = if (isEnabled) Color.parseColor("#03A9F4") else Color.GRAY
        arcPaint.color = Color.parseColor("#4DFFFFFF")
        canvas.drawArc(arcRect, START, SWEEP, false, arcPaint)
        arcPaint.color = accent
        // A progress of 4 sweeps 270 * 4 / 10 = 108 degrees.
        val sweep = SWEEP * progress / max
        canvas.drawArc(arcRect, START, sweep, false, arcPaint)
        val knob = radius * 0.75f
        canvas.drawCircle(cx, cy, knob, knobPaint)
        // Canvas angles run clockwise from the positive x axis because y grows downward. The same
        // angle put into cos and sin therefore points the dot at the arc's end.
        val angle = Math.toRadians((START + sweep).toDouble())
        dotPaint.color = accent
        canvas.drawCircle(
            cx + (knob * 0.7f * cos(angle)).toFloat(),
            cy + (knob * 0.7f * sin(angle)).toFloat(),
            4f * density, dotPaint
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                // atan2 gives -180..180 degrees in the same clockwise convention as drawArc.
                val degrees = Math.toDegrees(
                    atan2((event.y - height / 2f).toDouble(), (event.x - width / 2f).toDouble())
                ).toFloat()
                // The +720 keeps the value positive before the modulo. A finger straight above the
                // centre gives -90, and (-90 - 135 + 720) % 360 = 135, which is progress 5.
                var along = (degrees - START + 720f) % 360f
                // The 90-degree gap at the bottom snaps to the nearer end of the arc.
                if (along > SWEEP) along = if (along > SWEEP + (360f - SWEEP) / 2) 0f else SWEEP
                // Rounds to the nearest step: 140 degrees gives 5.19, so 5.
                val value = (along / SWEEP * max).roundToInt()
                if (value != progress) {
                    progress = value
                    invalidate()
                    listener?.invoke(value)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    private companion object {
        const val START = 135f
        const val SWEEP = 270f
    }
}
