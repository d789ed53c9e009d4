/*
 * Forwards each popup menu click to the static ActivityLookScreen.onPopupMenuItemClick, passing
 * along the activity instance captured at construction.
 */
package app.lockscreen.menu;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanbefen.musicvideoplayer.view.activity.lock_screen.ActivityLookScreen;

public final class LockScreenMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ActivityLookScreen activity;

    public LockScreenMenuListener(ActivityLookScreen activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ActivityLookScreen.onPopupMenuItemClick(this.activity, item);
        // Returning true marks the click as consumed, so PopupMenu stops looking for other
        // handlers.
        return true;
    }
}
