/*
 * Draws a sound file's frame gains as vertical lines, one per screen column, with the selection
 * coloured, its two borders, an optional playback line and m:ss ticks along the bottom.
 * setSoundFile prepares the normalised heights and the zoom table. After that, every position
 * (selection, scroll, playback) is in waveform pixels, and the conversion helpers translate
 * seconds, milliseconds and frames to and from pixels at the current zoom. Touch, fling and pinch
 * are only reported to the listener, which owns scrolling and zooming and writes the public fields
 * back.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils.CheapSoundFile

import kotlin.math.max

/**
 * Waveform of a CheapSoundFile with the selection, the playback line and time labels. Positions
 * are pixels at the current zoom level: level 0 fits the whole file to the view's width and each
 * further level doubles the scale, up to at least 2 pixels per frame.
 */
class WaveformView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    interface WaveformListener {
        fun onWaveformTouchDown(x: Float)
        fun onWaveformScroll(x: Float)
        fun onWaveformTouchUp()
        fun onWaveformFlingStart(velocity: Float)
        /** Called after every draw; the listener drives scrolling from here. */
        fun onWaveformLayoutChanged()
        fun zoomIn()
        fun zoomOut()
        fun onWaveformPositionChanged(start: Double, end: Double)
        fun onWaveformTap()
        fun onWaveformFling()
    }

    /**
     * These are pixels at the current zoom level; the view never rescales them, so a zoom change
     * leaves converting them to whoever changes zoomLevel.
     */
    var selectionStart = 0
    var selectionEnd = 0
    var scrollOffset = 0
    var durationSeconds = 0
    var zoomLevel = 0
    var density = resources.displayMetrics.density
    var numZoomLevels = 0
        private set
    /** Pixels per frame at each zoom level. */
    var zoomFactors = DoubleArray(0)
        private set
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textSize = 12 * density
    }
    val start: Int get() = selectionStart
    val end: Int get() = selectionEnd
    val offset: Int get() = scrollOffset
    val isReady: Boolean get() = file != null
    val soundFile: CheapSoundFile? get() = file

    private var file: CheapSoundFile? = null
    private var listener: WaveformListener? = null
    /** Frame gains scaled to 0..1. */
    private var heights = FloatArray(0)
    private var framesPerSecond = 0.0
    /**
     * -1 hides the playback line; onDraw draws it only when the value is >= 0.
     */
    private var playbackPos = -1
    private val unselectedPaint = linePaint(0xFF78909C.toInt())
    private val selectedPaint = linePaint(0xFF29B6F6.toInt())
    private val borderPaint = linePaint(0xFFFFFFFF.toInt())
    private val playbackPaint = linePaint(0xFFFF5252.toInt())

    /**
     * Pixels per frame times frames per second: 44100 Hz with 1024-sample frames is about 43.07
     * frames per second, so a factor of 2 gives about 86 pixels per second. Zero before a file is
     * set.
     */
    private val pixelsPerSecond: Double
        get() = zoomFactors.getOrElse(zoomLevel) { 0.0 } * framesPerSecond

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            listener?.onWaveformFlingStart(velocityX)
            listener?.onWaveformFling()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            listener?.onWaveformTap()
            // Returning false leaves the tap unconsumed, so the lift also reaches
            // onWaveformTouchUp.
            return false
        }
    })

    /** A pinch zooms one level each time the finger span grows or shrinks by half. */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var span = 0f

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // The baseline resets after each step, so one long pinch can change several levels:
            // starting at 200 px, zoom in fires past 300, the next past 450, and zoom out below
            // about 133.
            span = detector.currentSpan
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (detector.currentSpan > span * 1.5f) {
                listener?.zoomIn()
                span = detector.currentSpan
            } else if (detector.currentSpan < span / 1.5f) {
                listener?.zoomOut()
                span = detector.currentSpan
            }
            return true
        }
    })

    fun setListener(listener: WaveformListener) {
        this.listener = listener
    }

    fun setSoundFile(soundFile: CheapSoundFile?) {
        file = soundFile
        val frames = soundFile?.numFrames ?: 0
        val gains = soundFile?.frameGains ?: IntArray(0)
        // Gains are normalised over min..max: with gains 10 to 50, a frame of 30 gets height 0.5;
        // if all gains are equal, heights are 1 for a positive gain and 0 for silence.
        val min = (0 until frames).minOfOrNull { gains[it] } ?: 0
        val max = (0 until frames).maxOfOrNull { gains[it] } ?: 0
        heights = FloatArray(frames) {
            if (max > min) (gains[it] - min).toFloat() / (max - min) else if (max > 0) 1f else 0f
        }
        // Zero frames per second when there is no file.
        framesPerSecond = soundFile?.let { it.sampleRate.toDouble() / it.samplesPerFrame } ?: 0.0
        // Uses the screen width until the view is measured; max(frames, 1) avoids dividing by zero
        // on an empty file.
        val fit = (if (measuredWidth > 0) measuredWidth else resources.displayMetrics.widthPixels)
            .toDouble() / max(frames, 1)
        numZoomLevels = 1
        // Adds levels until one reaches 2 pixels per frame: 1080 px over 10000 frames gives
        // factors 0.108, 0.216, 0.432, 0.864, 1.728 and 3.456, so 6 levels.
        while (fit * (1 shl (numZoomLevels - 1)) < 2.0) numZoomLevels++
        zoomFactors = DoubleArray(numZoomLevels) { fit * (1 shl it) }
        // Zoom goes back to the fit level; selection and scroll stay as they are.
        zoomLevel = 0
        invalidate()
    }

    /** Pixel of the playback line, or -1 for none. */
    fun setPlayback(pos: Int) {
        playbackPos = pos
        invalidate()
    }

    /**
     * Width of the whole waveform in pixels, rounded: 10000 frames at factor 0.108 is 1080.
     */
    fun maxPos(): Int = (heights.size * zoomFactors.getOrElse(zoomLevel) { 0.0 } + 0.5).toInt()

    fun canZoomOut(): Boolean = zoomLevel > 0

    /** Width in pixels of the whole waveform at this zoom level when wider than the view, else 0. */
    fun scrollableWidth(): Int = maxPos().let { if (it > measuredWidth) it else 0 }

    fun secondsToFrames(seconds: Double): Int = (seconds * framesPerSecond + 0.5).toInt()

    /**
     * Adding 0.5 before truncating rounds to the nearest whole value; the other rounding helpers
     * do the same.
     */
    fun secondsToPixels(seconds: Double): Int = (seconds * pixelsPerSecond + 0.5).toInt()

    fun pixelsToSeconds(pixels: Int): Double = pixels / pixelsPerSecond

    fun millisecsToPixels(msecs: Int): Int = (msecs * pixelsPerSecond / 1000 + 0.5).toInt()

    fun pixelsToMillisecs(pixels: Int): Int = (pixels * 1000 / pixelsPerSecond + 0.5).toInt()

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, and moves during a pinch are not reported as scrolls.
        scaleDetector.onTouchEvent(event)
        // True only when the lift ends a fling, which replaces the touch-up report.
        val flung = gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.onWaveformTouchDown(event.x)
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) listener?.onWaveformScroll(event.x)
            MotionEvent.ACTION_UP -> if (!flung) listener?.onWaveformTouchUp()
        }
        // Always consumes the event, so the view keeps getting the rest of each gesture.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (file != null) {
            val factor = zoomFactors[zoomLevel]
            val maxPos = maxPos()
            // Leaves room below the waveform for the ticks and labels: the text size plus 4 dp.
            val bottom = height - textPaint.textSize - 4 * density
            val center = bottom / 2
            for (i in 0 until width) {
                // x is a waveform pixel and i is the column on screen.
                val x = scrollOffset + i
                if (x < 0) continue
                if (x >= maxPos) break
                // Zoomed out, a pixel covers several frames and shows the loudest.
                val first = (x / factor).toInt()
                // At factor 0.5, x = 10 covers frames 20 and 21; at factor 3.456 it covers only
                // frame 2, so close zooms repeat a frame over several columns. Capped at the frame
                // count.
                val last = max(first + 1, ((x + 1) / factor).toInt()).coerceAtMost(heights.size)
                var h = 0f
                for (f in first until last) h = max(h, heights[f])
                // At least 1 pixel on each side, so silent frames still show a line.
                val half = max(1f, h * center)
                // The selection is half-open: the column at selectionEnd is drawn unselected.
                val paint = if (x in selectionStart until selectionEnd) selectedPaint else unselectedPaint
                canvas.drawLine(i.toFloat(), center - half, i.toFloat(), center + half, paint)
            }
            for (x in intArrayOf(selectionStart, selectionEnd)) {
                val at = (x - scrollOffset).toFloat()
                canvas.drawLine(at, 0f, at, bottom, borderPaint)
            }
            if (playbackPos >= 0) {
                val at = (playbackPos - scrollOffset).toFloat()
                canvas.drawLine(at, 0f, at, height.toFloat(), playbackPaint)
            }
            // m:ss labels at the first step (seconds) that leaves 60 dp between them.
            val step = intArrayOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600)
                .firstOrNull { it * pixelsPerSecond >= 60 * density } ?: 1200
            // Starts at the label at or just before the left edge: scrolled to 47 s with step 5,
            // the first label is 45 s. With about 74 pixels per second and density 2.75, 60 dp is
            // 165 px, so steps 1 and 2 are skipped and 5 is used.
            var second = (pixelsToSeconds(max(scrollOffset, 0)) / step).toInt() * step
            while (secondsToPixels(second.toDouble()) <= maxPos) {
                val at = (secondsToPixels(second.toDouble()) - scrollOffset).toFloat()
                if (at > width) break
                canvas.drawLine(at, bottom, at, bottom + 3 * density, borderPaint)
                canvas.drawText("%d:%02d".format(second / 60, second % 60), at + 2 * density, height - 2 * density, textPaint)
                second += step
            }
        }
        // Called after every draw, even when no file is loaded.
        listener?.onWaveformLayoutChanged()
    }

    private fun linePaint(color: Int) = Paint().apply {
        this.color = color
        strokeWidth = 1f
    }
}
