/*
 * Forwards every touch on the view it is attached to into CustomPlayerController.handleTouch,
 * along with the controller captured at construction.
 */
package player.touch;

import android.view.MotionEvent;
import android.view.View;

import com.lanbefen.musicvideoplayer.widget.CustomPlayerController;

public final class PlayerTouchListener implements View.OnTouchListener
{
    /**
     * Passed as the first argument on every touch; it is final and never reassigned.
     */
    public final CustomPlayerController controller;
    
    public PlayerTouchListener(final CustomPlayerController controller) {
        this.controller = controller;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        CustomPlayerController.handleTouch(this.controller, view, motionEvent);
        // The touch is always reported as consumed
        return true;
    }
}
