/*
 * Forwards item clicks from a PopupMenu to the static sort handler on ActivityAddSongToPlaylist,
 * passing along the activity given at construction so that the handler can act on that screen.
 */
package app.addmusic.comparators;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanbefen.musicvideoplayer.view.activity.addmusic.ActivityAddSongToPlaylist;

public final class PlaylistMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    public final ActivityAddSongToPlaylist activity;

    public PlaylistMenuItemClickListener(ActivityAddSongToPlaylist activityAddSongToPlaylist) {
        this.activity = activityAddSongToPlaylist;
    }

    @Override // androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        ActivityAddSongToPlaylist.onSortMenuItemClick(this.activity, menuItem);
        // Returning true reports every clicked item as handled, whatever the handler did with it.
        return true;
    }
}
