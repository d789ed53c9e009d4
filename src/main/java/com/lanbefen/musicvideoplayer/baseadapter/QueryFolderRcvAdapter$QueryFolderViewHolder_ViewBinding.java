/*
 * Fills QueryFolderViewHolder's folder icon, folder name and more-button fields from the row view
 * by id. findRequiredViewAsType fails fast when the layout lacks an id or the view type differs.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanbefen.musicvideoplayer.R;

public class QueryFolderRcvAdapter$QueryFolderViewHolder_ViewBinding implements Unbinder {
    public QueryFolderRcvAdapter$QueryFolderViewHolder_ViewBinding(QueryFolderRcvAdapter.QueryFolderViewHolder queryFolderViewHolder, View view) {
        queryFolderViewHolder.imgFolder = (ImageView) Utils.findRequiredViewAsType(view, R.id.imv_folder, "field 'imgFolder'", ImageView.class);
        queryFolderViewHolder.tvFolder = (TextView) Utils.findRequiredViewAsType(view, R.id.txt_folder, "field 'tvFolder'", TextView.class);
        queryFolderViewHolder.btnMore = (ImageButton) Utils.findRequiredViewAsType(view, R.id.btn_more, "field 'btnMore'", ImageButton.class);
    }

    /**
     * Unbinding does nothing; the fields stay set.
     */
    @Override
    public void unbind() {
    }
}
