/*
 * Popup-menu listener bound to one ActivityListPreview; each click is forwarded, with that
 * activity and the selected item, to the static onVideoSortMenuItemClick.
 */
package app.listpreview.comparators;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanbefen.musicvideoplayer.view.activity.listpreview.ActivityListPreview;

public final class VideoSortMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Activity fixed at construction, passed to the static handler on every click.
     */
    public final ActivityListPreview activity;


    public VideoSortMenuItemClickListener(ActivityListPreview activity) {
        this.activity = activity;
    }


    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ActivityListPreview.onVideoSortMenuItemClick(activity, item);
        // Returning true marks the click as handled for every item.
        return true;
    }
}
