/*
 * Draws a filled icon that morphs from a play triangle into two pause bars as progress runs from 0
 * to 1. draw splits the shape into two four-corner polygons. quad places each corner on the
 * straight line between its play position and its pause position, so at 0.5 every corner is
 * halfway. progress changes through the PROGRESS property, whose setter invalidates the drawable
 * so each animated value gets drawn; isPlaying is only stored here.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.Property

/**
 * Play triangle (progress 0) morphing into two pause bars (progress 1), centred in the bounds.
 * The icon is 2 * barWidth + barGap wide and as tall; barRadius rounds its corners.
 */
class PlayPauseDrawable(
    context: Context,
    private val barWidth: Float,
    private val barGap: Float,
    barRadius: Float,
    color: Int
) : Drawable() {
    var isPlaying = false
    /**
     * Not clamped: values outside 0..1 push the corners past either shape.
     */
    private var progress = 0f
        set(value) {
            field = value
            invalidateSelf()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
        // Rounds every polygon corner, the triangle's tip included.
        pathEffect = CornerPathEffect(barRadius)
    }
    /**
     * One Path serves both quads; rewind empties it between them and keeps its storage.
     */
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val size = 2 * barWidth + barGap
        // The icon is a square of side size centred on the bounds; it is not scaled to fit them.
        val left = bounds.exactCenterX() - size / 2
        val right = left + size
        val top = bounds.exactCenterY() - size / 2
        val bottom = top + size
        // At x = middle the triangle's slanted edges are size / 4 from the top and bottom, because
        // they drop size / 2 over the full width.
        val middle = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        // Each half of the triangle is a quad that straightens into one bar.
        quad(canvas,
            left, top, left, top,
            middle, top + size / 4, left + barWidth, top,
            middle, bottom - size / 4, left + barWidth, bottom,
            left, bottom, left, bottom)
        // The right half repeats the tip, so at progress 0 it is a triangle from the middle to
        // (right, cy); the two tip corners then separate to the right bar's top and bottom.
        quad(canvas,
            middle, top + size / 4, right - barWidth, top,
            right, cy, right, top,
            right, cy, right, bottom,
            middle, bottom - size / 4, right - barWidth, bottom)
    }

    /** Four corners, each given as (play x, play y, pause x, pause y). */
    private fun quad(canvas: Canvas, vararg c: Float) {
        path.rewind()
        for (i in 0 until 4) {
            val x = c[4 * i] + (c[4 * i + 2] - c[4 * i]) * progress
            val y = c[4 * i + 1] + (c[4 * i + 3] - c[4 * i + 1]) * progress
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent because anti-aliased edges and any alpha leave partly transparent pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    companion object {
        @JvmField
        val PROGRESS: Property<PlayPauseDrawable, Float> =
            object : Property<PlayPauseDrawable, Float>(Float::class.javaObjectType, "progress") {
                override fun get(d: PlayPauseDrawable): Float = d.progress

                override fun set(d: PlayPauseDrawable, value: Float) {
                    d.progress = value
                }
            }
    }
}
