/*
 * Popup-menu listener tied to a single ActivityListPreview; every menu click is handed, with that
 * activity and the clicked item, to the static onYoutubeSortMenuItemClick.
 */
package app.listpreview.comparators;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

public final class YoutubeSortMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Activity captured once at construction and reused for each click.
     */
    public final ActivityListPreview activity;


    public YoutubeSortMenuItemClickListener(ActivityListPreview activity) {
        this.activity = activity;
    }


    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ActivityListPreview.onYoutubeSortMenuItemClick(activity, item);
        // Returning true tells PopupMenu the event was consumed, whichever item was clicked.
        return true;
    }
}
