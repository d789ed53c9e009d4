/*
 * Touch listener shared through INSTANCE that runs ViewUtil.animateTouchScale on the touched view
 * for each motion event.
 */
package app.ui.touch;

import android.view.MotionEvent;
import android.view.View;

import com.lanbefen.musicvideoplayer.utils.ViewUtil;

public final class ViewTouchListener implements View.OnTouchListener {

    public static final ViewTouchListener INSTANCE = new ViewTouchListener();

    private ViewTouchListener() {
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ViewUtil.animateTouchScale(view, motionEvent);
        // Returning false leaves the event unconsumed, so the view's own touch handling, such as
        // clicks, still runs.
        return false;
    }
}
