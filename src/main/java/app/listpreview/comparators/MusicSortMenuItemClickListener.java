/*
 * Popup-menu listener tied to one ActivityListPreview; every click is passed, with that activity
 * and the chosen item, to the static onMusicSortMenuItemClick.
 */
package app.listpreview.comparators;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

public final class MusicSortMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Activity captured at construction and handed to the static handler on each click.
     */
    public final ActivityListPreview activity;


    public MusicSortMenuItemClickListener(ActivityListPreview activity) {
        this.activity = activity;
    }


    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ActivityListPreview.onMusicSortMenuItemClick(activity, item);
        // Returning true tells PopupMenu the click was handled, for any item.
        return true;
    }
}
