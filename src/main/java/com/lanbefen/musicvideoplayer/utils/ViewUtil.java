package com.lanbefen.musicvideoplayer.utils;

import android.view.MotionEvent;
import android.view.View;

public final class ViewUtil {

    // Shrinks the view slightly on press and restores its scale on release or cancel.
    public static final boolean animateTouchScale(View view, MotionEvent event) {
        // Action 0 is MotionEvent.ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL. Any other
        // action leaves the scale unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // scaleXBy is relative, so repeated downs without an up or cancel shrink further.
                // That branch resets to an absolute 1.0.
                view.animate().scaleXBy(-0.05F).setDuration(100L).start();
                view.animate().scaleYBy(-0.05F).setDuration(100L).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.animate().cancel();
                view.animate().scaleX(1.0F).setDuration(100L).start();
                view.animate().scaleY(1.0F).setDuration(100L).start();
        }

        // The event is never reported as consumed.
        return false;
    }
}
