/*
 * Draws a filled circle in color and then a PlayPauseDrawable on top of it. The view animates the
 * drawable's PROGRESS property between 0 and 1 to switch states. Styled attributes supply the
 * circle colour, the drawable's colour and its bar width, gap and radius; all are read once in
 * init and handed to the drawable. animatePlayPause runs a 400 ms decelerating animation and
 * disables the view while it runs. setPlaying starts it only when the requested state differs from
 * drawable.isPlaying. The view is clipped to an oval matching its size.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.lanbefen.musicvideoplayer.R

import kotlin.math.min

class PlayPauseView(context: Context, attrs: AttributeSet) : FrameLayout(
    context, attrs
) {
    private val paint = Paint()

    /**
     * The setter invalidates so every change, including one made through COLOR, triggers a redraw.
     */
    @get:ColorInt
    private var color: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    private val drawable: PlayPauseDrawable
    /**
     * Read in init to build the drawable. Later assignments are not passed on to the drawable by
     * this class.
     */
    var themeColor: Int = 0

    private var barWidth = 0f
    private var barGap = 0f
    private var barRadius = 0f

    private var animatorSet: AnimatorSet? = null

    /**
     * Cached from onSizeChanged and zero before the first layout, when onDraw draws a circle of
     * radius 0.
     */
    private var width = 0
    private var height = 0


    fun animatePlayPause() {
        // Cancelling the running set first keeps two animators from driving PROGRESS at once. The
        // cancelled set's end callback re-enables the view before the new start disables it again.
        animatorSet?.cancel()
        animatorSet = AnimatorSet()
        // Runs from 1 to 0 when drawable.isPlaying is true, and from 0 to 1 otherwise.
        val animator = ObjectAnimator.ofFloat(
            drawable, PlayPauseDrawable.PROGRESS, *floatArrayOf(
                if (drawable.isPlaying) 1f else 0f, if (!drawable.isPlaying) 1f else 0f
            )
        )
        animator.addListener(PlayPauseDrawableListener(drawable))

        animatorSet!!.interpolator = DecelerateInterpolator()
        animatorSet!!.duration = ANIMATION_DURATION
        animatorSet!!.play(animator)
        // Keeps the view disabled for the whole animation so taps during a transition are ignored.
        animatorSet!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                isEnabled = false
            }

            override fun onAnimationEnd(animation: Animator) {
                isEnabled = true
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animatorSet!!.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = color

        // Uses the smaller side, so a 200x120 view gets a circle of radius 60 centred at (100,
        // 60).
        val radius = min(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)

        // Drawn after the circle so it sits on top.
        drawable.draw(canvas)
    }

    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        drawable.setBounds(0, 0, w, h)
        width = w
        height = h
        // On a non-square view the outline is an ellipse, and the circle drawn in onDraw fits
        // inside it.
        outlineProvider = object : ViewOutlineProvider() {
            @TargetApi(21)
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        clipToOutline = true
    }

    init {
        val styledAttributes: TypedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.PlayPauseView, 0, 0
        )
        try {
            color = styledAttributes.getColor(
                R.styleable.PlayPauseView_ppv_color, resources.getColor(R.color.colorPrimary)
            )
            themeColor = styledAttributes.getColor(
                R.styleable.PlayPauseView_ppv_themeColor, ContextCompat.getColor(context, R.color.colorPrimary)
            )
            barWidth = styledAttributes.getDimension(R.styleable.PlayPauseView_ppv_barWidth, 0f)
            barGap = styledAttributes.getDimension(R.styleable.PlayPauseView_ppv_barGap, 0f)
            barRadius = styledAttributes.getDimension(R.styleable.PlayPauseView_ppv_barRadius, 0f)
        } finally {
            styledAttributes.recycle()
        }
        // FrameLayout skips onDraw by default, so without this neither the circle nor the drawable
        // would be painted.
        setWillNotDraw(false)

        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL

        drawable = PlayPauseDrawable(context, barWidth, barGap, barRadius, themeColor)
        // Together with verifyDrawable, this lets the drawable's invalidateSelf calls redraw this
        // view while PROGRESS animates.
        drawable.setCallback(this)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who === drawable || super.verifyDrawable(who)
    }

    fun setPlaying(playing: Boolean) {
        if (playing != drawable.isPlaying) animatePlayPause()
    }

    companion object {
        private const val ANIMATION_DURATION: Long = 400

        /**
         * Exposes color to property animators, so an ObjectAnimator can change it through the
         * invalidating setter.
         */
        private val COLOR: Property<PlayPauseView, Int> = object : Property<PlayPauseView, Int>(
            Int::class.java, "color"
        ) {
            override operator fun get(v: PlayPauseView): Int {
                return v.color
            }

            override operator fun set(v: PlayPauseView, value: Int) {
                v.color = value
            }
        }
    }
}
