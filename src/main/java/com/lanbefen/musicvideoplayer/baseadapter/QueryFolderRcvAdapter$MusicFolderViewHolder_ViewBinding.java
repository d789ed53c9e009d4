/*
 * Fills MusicFolderViewHolder's thumbnail, title and more-button fields from the row view by
 * resource id. Utils.findRequiredViewAsType throws if a view is missing or has the wrong type, so
 * the row layout must contain all three ids.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.imageview.ShapeableImageView;
import com.lanbefen.musicvideoplayer.R;

public class QueryFolderRcvAdapter$MusicFolderViewHolder_ViewBinding implements Unbinder {
    public QueryFolderRcvAdapter$MusicFolderViewHolder_ViewBinding(QueryFolderRcvAdapter.MusicFolderViewHolder musicFolderViewHolder, View view) {
        musicFolderViewHolder.imgThumb = (ShapeableImageView) Utils.findRequiredViewAsType(view, R.id.imv_thumb, "field 'imgThumb'", ShapeableImageView.class);
        musicFolderViewHolder.tvTitle = (TextView) Utils.findRequiredViewAsType(view, R.id.song_name, "field 'tvTitle'", TextView.class);
        musicFolderViewHolder.btnMore = (ImageButton) Utils.findRequiredViewAsType(view, R.id.btn_more, "field 'btnMore'", ImageButton.class);
    }

    /**
     * No views are released here, so the holder keeps its references.
     */
    @Override
    public void unbind() {
    }
}
