/*
 * Binds the three row views of the artist-selection list into the holder's fields by id, typed as
 * TextView, CheckBox and ImageView. Each lookup throws if the id is missing from the inflated row.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.artist.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.lanbefen.musicvideoplayer.R;

public class AdapterUnlockArtists$BlockFolderViewHolder_ViewBinding implements Unbinder {
    public AdapterUnlockArtists$BlockFolderViewHolder_ViewBinding(AdapterUnlockArtists.BlockFolderViewHolder holder, View view) {
        holder.tvFolder = Utils.findRequiredViewAsType(view, R.id.tvFolder, "field 'tvFolder'", TextView.class);
        holder.ckbUnlock = Utils.findRequiredViewAsType(view, R.id.ckbUnlock, "field 'ckbUnlock'", CheckBox.class);
        holder.imgThumb = Utils.findRequiredViewAsType(view, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
    }

    /**
     * Releases nothing, so the holder keeps its view fields after unbinding.
     */
    @Override
    public void unbind() {
    }
}
