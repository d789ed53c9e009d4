/*
 * Shows artists in a RecyclerView row each, with a checkbox that records which ones the user has
 * ticked. Binding a row sets the name, restores the tick from selectedArtists and loads an
 * album-art thumbnail with Glide. Tapping a row flips its checkbox, adds or removes the artist in
 * selectedArtists, and then tells the listener whether any artist is still selected. Both lists
 * are public, so callers fill artists and read the selection.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.artist.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.lanbefen.musicvideoplayer.R;
import com.lanbefen.musicvideoplayer.models.ArtistItem;

import java.util.ArrayList;

public class AdapterUnlockArtists extends RecyclerView.Adapter {
    /**
     * Rows are read by position from this list, and getItemCount follows its size.
     */
    public ArrayList<ArtistItem> artists = new ArrayList<>();
    /**
     * Membership is tested with contains and remove, so the tick shown on rebind depends on
     * ArtistItem equality.
     */
    public ArrayList<ArtistItem> selectedArtists = new ArrayList<>();
    public Context context;
    public OnBlockArtistChangeSize listener;

    public interface OnBlockArtistChangeSize {
        /**
         * Called after each tap with true while at least one artist is selected, and false once
         * the last one is removed.
         */
        void onSelectionChanged(boolean hasSelection);
    }

    public AdapterUnlockArtists(Context context, OnBlockArtistChangeSize listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_unblock_folder, parent, false);
        return new BlockFolderViewHolder(view);
    }

    public class BlockFolderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvFolder)
        public TextView tvFolder;

        @BindView(R.id.ckbUnlock)
        public CheckBox ckbUnlock;

        @BindView(R.id.imgThumb)
        public ImageView imgThumb;

        public BlockFolderViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void toggleUnlock(ArtistItem artistItem, View v) {
            // The new state is taken from the checkbox, which onBindViewHolder keeps in step with
            // selectedArtists.
            boolean newState = !ckbUnlock.isChecked();
            ckbUnlock.setChecked(newState);

            if (newState) {
                selectedArtists.add(artistItem);
            } else {
                selectedArtists.remove(artistItem);
            }
            // For example, unticking the only selected artist leaves size 0 and sends false.
            listener.onSelectionChanged(selectedArtists.size() > 0);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BlockFolderViewHolder blockFolderViewHolder = (BlockFolderViewHolder) holder;
        ArtistItem artistItem = artists.get(position);
        blockFolderViewHolder.tvFolder.setText(artistItem.artistName);
        // A recycled holder would otherwise show the previous row's tick.
        blockFolderViewHolder.ckbUnlock.setChecked(selectedArtists.contains(artistItem));
        // The click listener is replaced on every bind, so a tap acts on the artist now shown in
        // this row.
        blockFolderViewHolder.itemView.setOnClickListener(v -> blockFolderViewHolder.toggleUnlock(artistItem, v));
        Uri uri = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(uri, artistItem.artistId);
        Glide.with(context).load(albumArtUri).placeholder(R.drawable.icon_artists).into(blockFolderViewHolder.imgThumb);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }
}
