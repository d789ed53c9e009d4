package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class QueryFolderFragment_ViewBinding implements Unbinder {
    /**
     * Fills the fragment's two lists and its empty-state text from the given root view, which must
     * hold those ids.
     */
    public QueryFolderFragment_ViewBinding(QueryFolderFragment fragment, View view) {
        fragment.rvQuickFolder = Utils.findRequiredViewAsType(view, 2131364304, "field 'rvQuickFolder'", RecyclerView.class);
        fragment.rvFolder = Utils.findRequiredViewAsType(view, 2131364291, "field 'rvFolder'", RecyclerView.class);
        fragment.emptyView = Utils.findRequiredViewAsType(view, 2131362189, "field 'emptyView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
