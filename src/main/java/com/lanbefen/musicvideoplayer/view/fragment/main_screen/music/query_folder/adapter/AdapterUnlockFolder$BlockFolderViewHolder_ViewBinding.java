/*
 * Implements ButterKnife's Unbinder for AdapterUnlockFolder$BlockFolderViewHolder: the constructor
 * looks up the required TextView tvFolder inside the given source view, and unbind does nothing.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.lanbefen.musicvideoplayer.R;

public class AdapterUnlockFolder$BlockFolderViewHolder_ViewBinding implements Unbinder {
    public AdapterUnlockFolder$BlockFolderViewHolder_ViewBinding(AdapterUnlockFolder$BlockFolderViewHolder tv, View source) {

        // findRequiredViewAsType throws when the source has no view with this id or that view is
        // not a TextView.
        TextView tvFolder = Utils.findRequiredViewAsType(source,R.id.tvFolder,"field 'tvFolder'", TextView.class);
        throw null;
    }

    @Override
    public void unbind() {

    }
}
