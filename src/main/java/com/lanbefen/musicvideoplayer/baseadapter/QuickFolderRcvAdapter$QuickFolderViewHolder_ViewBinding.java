/*
 * Fills QuickFolderViewHolder's single text field from the row's txt_quick_item view, and throws
 * if that view is absent. unbind releases nothing.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanbefen.musicvideoplayer.R;

public class QuickFolderRcvAdapter$QuickFolderViewHolder_ViewBinding implements Unbinder {
    public QuickFolderRcvAdapter$QuickFolderViewHolder_ViewBinding(QuickFolderRcvAdapter.QuickFolderViewHolder quickFolderViewHolder, View view) {
        quickFolderViewHolder.tvQuickItem = (TextView) Utils.findRequiredViewAsType(view, R.id.txt_quick_item, "field 'tvQuickItem'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
