/*
 * Shows songs as checkable rows for picking a set of tracks, with a first-letter label for fast
 * scrolling. Each MusicItem's selected flag, the row checkbox and the selectedItems list are kept
 * in step. Binding copies the flag into the checkbox, and a row tap toggles all three. setSongs or
 * selectAll rebuild the list from the flags before a full refresh. After each tap the listener
 * learns whether every listed song is now selected.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.imageview.ShapeableImageView;
import com.lanbefen.musicvideoplayer.GlideApp;
import com.lanbefen.musicvideoplayer.GlideRequests;
import com.lanbefen.musicvideoplayer.R;
import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.utils.AppUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class SelectMusicRcvAdapter extends RecyclerView.Adapter implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Rows in display order; getItemCount, binding and the fast-scroll label all index into it.
     */
    public final ArrayList<MusicItem> musicItems = new ArrayList<>();
    /**
     * Checked items, holding the same objects as musicItems; removal relies on ArrayList.remove
     * matching by equals.
     */
    public final ArrayList<MusicItem> selectedItems = new ArrayList<>();
    public final Context context;
    public final OnClickSelectSongListener listener;

    public SelectMusicRcvAdapter(Context context, OnClickSelectSongListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public String getSectionName(int position) {
        // Fast-scroll label is the first character of the title, upper-cased with Locale.ROOT. An
        // empty title gives "".
        return musicItems.get(position).title.isEmpty() ? "" : String.valueOf(musicItems.get(position).title.charAt(0)).toUpperCase(Locale.ROOT);
    }


    @SuppressLint("NonConstantResourceId")
    public class SelectSongViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.parentLayout)
        public ConstraintLayout parentLayout;
        @BindView(R.id.imgThumb)
        public ShapeableImageView imgThumb;
        @BindView(R.id.tvTitle)
        public TextView tvTitle;
        @BindView(R.id.tv_duration)
        public TextView tvDuration;
        @BindView(R.id.ckbSelectSong)
        public CheckBox ckbSelectSong;

        public SelectSongViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void onItemClick(MusicItem selectItem, View view) {
            // The flag is set from the checkbox before the checkbox flips, so both land on the
            // same new value. An unchecked row gives selected true, then a checked box, then the
            // item is added.
            selectItem.selected = !ckbSelectSong.isChecked();
            ckbSelectSong.setChecked(!ckbSelectSong.isChecked());
            if(ckbSelectSong.isChecked()) {
                selectedItems.add(selectItem);
            } else {
                selectedItems.remove(selectItem);
            }
            if(listener != null) {
                // Select-all is judged by count alone. With 4 songs, the tap that checks the
                // fourth row gives 4 == 4 and reports true; unchecking any one then gives 3 == 4
                // and false.
                int currentSize = selectedItems.size();
                int fileSize = musicItems.size();
                listener.onSelectionChanged(currentSize==fileSize);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // adds the row itself.
        View rowView = LayoutInflater.from(context).inflate(R.layout.layout_item_add_song, viewGroup, false);
        return new SelectSongViewHolder(rowView);
    }

    @SuppressLint({"SetTextI18n", "CheckResult"})
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SelectSongViewHolder holder = (SelectSongViewHolder) viewHolder;
        MusicItem musicItem = musicItems.get(i);
        // Holders are reused across positions, so the checkbox is reset from the model on every
        // bind.
        holder.ckbSelectSong.setChecked(musicItem.selected);
        GlideRequests glideRequests = GlideApp.with(context);
        // Album art comes from the media store album-art URI with albumId appended as the last
        // path segment; the placeholder shows while Glide loads it.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), musicItem.albumId);
        glideRequests.load(uri)
                .placeholder(R.drawable.icon_song_transparent).into(holder.imgThumb);
        holder.tvTitle.setText(musicItem.title);
        // duration is stored as a string and must parse as an int, or binding throws
        // NumberFormatException. The row shows the formatted time, a dash, then the artist.
        String time = AppUtils.formatTime(Integer.parseInt(musicItem.duration));
        holder.tvDuration.setText(time + " - " + musicItem.artist);
        // The listener is replaced on each bind so a recycled row toggles the item now bound to
        // it.
        holder.itemView.setOnClickListener(view -> {
            holder.onItemClick(musicItem, view);
        });
    }

    @Override
    public int getItemCount() {
        return musicItems.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSongs(ArrayList<MusicItem> musicItemArrayList) {
        // The selection list follows the incoming items' own selected flags, so a re-sorted list
        // keeps what the rows show as checked.
        selectedItems.clear();
        musicItems.clear();
        musicItems.addAll(musicItemArrayList);
        for (MusicItem item : musicItemArrayList) {
            if (item.selected) selectedItems.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets every flag, then makes selectedItems either a copy of all rows or empty; the listener
     * is not called.
     */
    public void selectAll(boolean isSelect) {
        for (int i = 0; i < musicItems.size(); i++) {
            musicItems.get(i).selected = isSelect;
        }
        if(isSelect) {
            selectedItems.clear();
            selectedItems.addAll(musicItems);
        } else {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public interface OnClickSelectSongListener {
        void onSelectionChanged(boolean isSelectAll);
    }
}
