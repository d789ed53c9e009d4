/*
 * Declares a RecyclerView view holder that adds no fields or methods and has only a protected
 * no-argument constructor.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.adapter;

import androidx.recyclerview.widget.RecyclerView;

public class AdapterUnlockFolder$BlockFolderViewHolder extends RecyclerView.ViewHolder {

    protected AdapterUnlockFolder$BlockFolderViewHolder() {
        super(null);
    }
}
