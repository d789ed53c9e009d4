/*
 * Sets a view to INVISIBLE when an animation finishes, so a faded-out view also stops being shown;
 * showOrHide uses it for hiding.
 */
package com.lanbefen.musicvideoplayer.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

open class HideAnimationListener(private val view: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.visibility = View.INVISIBLE
    }
}
