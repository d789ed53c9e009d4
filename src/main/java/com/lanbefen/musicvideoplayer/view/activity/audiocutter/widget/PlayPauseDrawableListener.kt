/*
 * When added to an animator of the drawable, each finished run toggles isPlaying once; start,
 * cancel and repeat change nothing themselves.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget

import android.animation.Animator

/** Flips the drawable's playing state when its morph animation ends (a cancel ends it too). */
class PlayPauseDrawableListener(private val drawable: PlayPauseDrawable) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        drawable.isPlaying = !drawable.isPlaying
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
