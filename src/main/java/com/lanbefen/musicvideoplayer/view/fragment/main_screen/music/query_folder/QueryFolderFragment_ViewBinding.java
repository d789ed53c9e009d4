/*
 * Binds the fragment's two RecyclerViews and its empty-state TextView to their layout ids. Each
 * lookup throws if its view is missing, and unbind leaves these fields set.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.lanbefen.musicvideoplayer.R;

public class QueryFolderFragment_ViewBinding implements Unbinder {
    public QueryFolderFragment_ViewBinding(QueryFolderFragment fragment, View view) {
        fragment.rvQuickFolder = Utils.findRequiredViewAsType(view, R.id.rvQuickFolder, "field 'rvQuickFolder'", RecyclerView.class);
        fragment.rvFolder = Utils.findRequiredViewAsType(view, R.id.rvFolder, "field 'rvFolder'", RecyclerView.class);
        fragment.emptyView = Utils.findRequiredViewAsType(view, R.id.emptyView, "field 'emptyView'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
