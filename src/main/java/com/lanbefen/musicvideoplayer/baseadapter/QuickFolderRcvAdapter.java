/*
 * Shows a breadcrumb of folders in path order, with the last crumb, the current folder, drawn in
 * white. Each crumb tap calls QueryFolderFragment.onQuickFolderClicked with the crumb's position
 * and folder. QueryFolderRcvAdapter also edits folders directly and then notifies.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanbefen.musicvideoplayer.R;
import com.lanbefen.musicvideoplayer.models.FolderItem;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.QueryFolderFragment;

import java.util.ArrayList;
import java.util.List;

public class QuickFolderRcvAdapter extends RecyclerView.Adapter {
    public Context context;
    public OnQuickFolderClick clickListener;
    /**
     * Ordered from the top-most folder to the current folder; public so the folder adapter can
     * rebuild or extend it.
     */
    public ArrayList<FolderItem> folders = new ArrayList<>();

    public QuickFolderRcvAdapter(Context context, OnQuickFolderClick clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_quick_folder, parent, false);
        return new QuickFolderViewHolder(itemView);
    }

    public class QuickFolderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txt_quick_item) public TextView tvQuickItem;

        public QuickFolderViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void onItemClick(int position, FolderItem item, View v) {
            if (clickListener != null) {
                ((QueryFolderFragment) clickListener).onQuickFolderClicked(position, item);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        QuickFolderViewHolder viewHolder = (QuickFolderViewHolder) holder;
        FolderItem item = folders.get(position);
        int count = getItemCount();
        // Only the last crumb is white; with 3 crumbs, position 2 is white and 0 and 1 are gray.
        // Because the colour depends on the count, every change here uses notifyDataSetChanged so
        // the previous last crumb turns gray.
        viewHolder.tvQuickItem.setTextColor(position == count - 1 ? Color.WHITE : Color.GRAY);
        viewHolder.tvQuickItem.setText(item.folderName);
        // Requires clickListener to be a QueryFolderFragment, because onItemClick casts it.
        viewHolder.tvQuickItem.setOnClickListener(l -> viewHolder.onItemClick(position,item,l));
    }

    /**
     * Replaces the whole breadcrumb.
     */
    public void setNewList(List<FolderItem> list) {
        folders.clear();
        folders.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * On an empty list, remove(-1) throws IndexOutOfBoundsException. The returned list is the live
     * folders field, not a copy.
     */
    public ArrayList<FolderItem> removeLastFolder() {
        folders.remove(folders.size() - 1);
        notifyDataSetChanged();
        return folders;
    }

    /**
     * Has no methods; the click handler casts to QueryFolderFragment instead.
     */
    public interface OnQuickFolderClick{
    }
}
