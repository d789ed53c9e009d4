package com.lanbefen.musicvideoplayer.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.lanbefen.musicvideoplayer.R

/**
 * ViewPager whose swipe can be turned off, default enable is true
 * setSwipeEnable for enable/disable swipe
 */

class SwipeViewPager : ViewPager {
    /**
     * Overwritten in the constructor, where a missing attribute gives true.
     */
    private var swipeEnabled = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val typedArray =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.SwipeViewPager
            )
        try {
            swipeEnabled = typedArray.getBoolean(0, true)
        } finally {
            // The typed array is recycled even if reading it fails.
            typedArray.recycle()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Short-circuits, so when swiping is disabled the pager never intercepts and its children
        // keep the touches.
        return swipeEnabled && super.onInterceptTouchEvent(ev)
    }

    /**
     * Ignores touch events while swiping is disabled
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return swipeEnabled && super.onTouchEvent(ev)
    }

    fun setSwipeEnable(enable: Boolean) {
        swipeEnabled = enable
    }


}
