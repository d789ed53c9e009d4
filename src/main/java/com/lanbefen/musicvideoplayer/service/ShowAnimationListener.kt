/*
 * Sets a view to VISIBLE and full opacity when an animation starts; the end callback is overridden
 * to do nothing.
 */
package com.lanbefen.musicvideoplayer.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

open class ShowAnimationListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        view.visibility = View.VISIBLE
        view.alpha = 1.0f
        super.onAnimationStart(animation)
    }

    override fun onAnimationEnd(animation: Animator) {}
}
