/*
 * Routes each popup menu item click to the static AlbumsFragment.onPopupMenuItemClick, together
 * with the fragment instance this listener was built with.
 */
package album.sort;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.AlbumsFragment;

public final class AlbumMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final AlbumsFragment fragment;

    public AlbumMenuListener(AlbumsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        AlbumsFragment.onPopupMenuItemClick(this.fragment, menuItem);
        // Returning true tells PopupMenu the click was handled, so no further handlers see it.
        return true;
    }
}
