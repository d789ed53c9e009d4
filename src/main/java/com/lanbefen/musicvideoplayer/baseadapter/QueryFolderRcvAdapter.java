/*
 * Lists one folder level as mixed rows: FolderItem entries use the folder layout, and every other
 * entry is treated as a MusicItem song. Pinned state decides the folder icon, whether the more
 * button shows, and the labels in the folder popup. All click handling casts clickListener to
 * QueryFolderFragment and calls into it. A folder click updates the fragment's current folder and
 * its breadcrumb adapter before asking the fragment to open that folder.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.lanbefen.musicvideoplayer.R;
import com.lanbefen.musicvideoplayer.models.FolderItem;
import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.QueryFolderFragment;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.pin.PinFolderDatabase;
import com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.pin.PinFolderHelperDatabase;

import java.io.File;
import java.util.ArrayList;

public class QueryFolderRcvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds FolderItem and MusicItem objects in whatever order the caller supplies; the view type
     * is chosen per element.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    /**
     * Built from this adapter's own helper, and used only in binding to pick the icon. The menu
     * and click code read the fragment's pinFolderDatabase instead.
     */
    public final PinFolderDatabase pinFolderDatabase;
    public final OnQueryFolderClickListener clickListener;
    public final Context context;
    /**
     * When false, the more button is hidden for unpinned folders. onFolderClick sets it to true on
     * the fragment's queryFolderAdapter.
     */
    public boolean showMoreButtons = false;

    public QueryFolderRcvAdapter(Context context,OnQueryFolderClickListener clickListener ) {
        this.context = context;
        this.clickListener = clickListener;
        PinFolderHelperDatabase helperDatabase = new PinFolderHelperDatabase(context);
        this.pinFolderDatabase = new PinFolderDatabase(helperDatabase);
    }


    /**
     * position must be within items, or ArrayList.remove throws. The range change makes later rows
     * rebind, so their click lambdas capture the shifted positions; removing row 2 of 5 leaves 4
     * rows, and rows from 2 onward rebind.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    /**
     * Replaces the rows with folders and songs in the given order.
     */
    public void setNewList(ArrayList<Object> list) {
        // References are copied into items, so later changes to the caller's list do not affect
        // the adapter.
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only FolderItem gives 0. Every other element gives 1 and is cast to MusicItem in
        // onBindViewHolder.
        if(items.get(position) instanceof FolderItem){
            return 0;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's.
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView;
        if (viewType == 0) {
            itemView = inflater.inflate(R.layout.layout_item_query_folder, parent, false);
            return new QueryFolderViewHolder(itemView);
        } else {
            itemView = inflater.inflate(R.layout.layout_item_music_folder, parent, false);
            return new MusicFolderViewHolder(itemView);
        }

    }

    @SuppressLint("NonConstantResourceId")
    public class QueryFolderViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.imv_folder) public ImageView imgFolder;
        @BindView(R.id.txt_folder) public TextView tvFolder;
        @BindView(R.id.btn_more) public ImageButton btnMore;

        public QueryFolderViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @SuppressLint("NonConstantResourceId")
    public class MusicFolderViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.imv_thumb) public ShapeableImageView imgThumb;
        @BindView(R.id.song_name) public TextView tvTitle;
        @BindView(R.id.btn_more) public ImageButton btnMore;

        public MusicFolderViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void showSongMenu(MusicItem item, View view) {
            if (clickListener != null) {
                // Requires the listener to be a QueryFolderFragment, or the cast throws
                // ClassCastException.
                QueryFolderFragment fragment = (QueryFolderFragment) clickListener;
                PopupMenu menu = new PopupMenu(fragment.getContext(), btnMore);
                menu.getMenuInflater().inflate(R.menu.popup_more_song_folder, menu.getMenu());
                menu.setOnMenuItemClickListener(menuItem -> fragment.onSongMenuItemClick(item, menuItem));
                menu.show();
            }
        }

        public void onSongClick(MusicItem item, View view) {
            if (clickListener != null) {
                ((QueryFolderFragment) clickListener).onSongItemClick(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            FolderItem item = (FolderItem) items.get(position);
            QueryFolderViewHolder viewHolder = (QueryFolderViewHolder) holder;
            // Visibility is set in both directions because recycled holders keep their last state.
            if (showMoreButtons) {
                viewHolder.btnMore.setVisibility(View.VISIBLE);
            } else viewHolder.btnMore.setVisibility(View.GONE);

            // A pinned folder always gets the pin icon and a visible more button, even when
            // showMoreButtons is false.
            if (pinFolderDatabase.isPinned(item)) {
                viewHolder.imgFolder.setImageResource(R.drawable.icon_folder_pin);
                viewHolder.btnMore.setVisibility(View.VISIBLE);
            } else viewHolder.imgFolder.setImageResource(R.drawable.icon_folder_music);
            viewHolder.tvFolder.setText(item.folderName);
            viewHolder.itemView.setOnClickListener(l -> onFolderClick(item, l));
            // The captured position is handed to the fragment through the menu, which is why
            // removeItem rebinds the rows after a removal.
            viewHolder.btnMore.setOnClickListener(l -> showFolderMenu(item, position, viewHolder, l));
        } else {
            MusicFolderViewHolder viewHolder = (MusicFolderViewHolder) holder;
            MusicItem item = (MusicItem) items.get(position);
            viewHolder.tvTitle.setText(item.title);
            Glide.with(context).load(ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), item.albumId))
                    .placeholder(R.drawable.icon_song_transparent)
                    .into(viewHolder.imgThumb);
            viewHolder.btnMore.setOnClickListener(l -> viewHolder.showSongMenu(item, l));
            viewHolder.itemView.setOnClickListener(l -> viewHolder.onSongClick(item, l));

        }
    }

    /**
     * There is no null check here, so clickListener must be a QueryFolderFragment. The breadcrumb
     * is updated before openFolder runs.
     */
    public void onFolderClick(FolderItem item, View v) {
        QueryFolderFragment fragment = (QueryFolderFragment) clickListener;
        boolean pinned = fragment.pinFolderDatabase.isPinned(item);
        fragment.currentFolder = item;
        fragment.queryFolderAdapter.showMoreButtons = true;
        // A pinned folder replaces the whole breadcrumb, while an unpinned folder appends one
        // crumb to it.
        if (pinned) {
            // A pinned folder rebuilds the breadcrumb from every readable segment of its path
            QuickFolderRcvAdapter adapter = fragment.quickFolderAdapter;
            adapter.folders.clear();
            // For "/storage/emulated/0/Music" the split gives "", "storage", "emulated", "0",
            // "Music". The empty part is skipped, and the builder grows to "/storage/", then
            // "/storage/emulated/", and so on. Each prefix is added only if it exists and is
            // readable, but the builder keeps growing past an unreadable one, so deeper crumbs can
            // still appear.
            String[] segments = item.folderPath.split("/");
            StringBuilder builder = new StringBuilder("/");
            for (int i = 0; i < segments.length; i++) {
                if (!TextUtils.isEmpty(segments[i])) {
                    builder.append(segments[i]);
                    builder.append("/");
                    File file = new File(builder.toString());
                    if (file.exists() && file.canRead()) {
                        adapter.folders.add(new FolderItem(segments[i], 0, builder.toString(), 0));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            QuickFolderRcvAdapter adapter = fragment.quickFolderAdapter;
            adapter.folders.add(item);
            adapter.notifyDataSetChanged();
        }
        fragment.openFolder(item);
    }

    /**
     * Has no methods; callers reach the fragment through casts instead.
     */
    public interface OnQueryFolderClickListener{
    }

    /**
     * A new menu is inflated on each tap. A pinned folder gets the unpin label and a hidden block
     * entry, and an unpinned one gets the pin label and a visible block entry. The item and bound
     * position go to the fragment's handler.
     */
    public void showFolderMenu(FolderItem item, int position, QueryFolderViewHolder holder,View v) {
        if (clickListener != null) {
            QueryFolderFragment fragment = (QueryFolderFragment) clickListener;
            PopupMenu menu = new PopupMenu(fragment.getContext(), holder.btnMore);
            menu.getMenuInflater().inflate(R.menu.popup_more_folder, menu.getMenu());
            if (fragment.pinFolderDatabase.isPinned(item)) {
                menu.getMenu().findItem(R.id.menu_pin).setTitle(fragment.getString(R.string.txt_unpin));
                menu.getMenu().findItem(R.id.menu_block).setVisible(false);
            } else {
                menu.getMenu().findItem(R.id.menu_block).setVisible(true);
                menu.getMenu().findItem(R.id.menu_pin).setTitle(fragment.getString(R.string.txt_pin_folder));
            }
            menu.setOnMenuItemClickListener(menuItem -> fragment.onFolderMenuItemClick(item, position, menuItem));
            menu.show();
        }
    }
}
