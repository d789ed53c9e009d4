/*
 * Lists albums as checkable rows and keeps the chosen ones in selectedAlbums. Callers fill albums
 * directly. Each bound row shows the album name, its art loaded through Glide, and a checkbox
 * reflecting whether the album is in selectedAlbums. Tapping a row flips the checkbox, adds or
 * removes the album, and tells the listener whether anything is still selected.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.lanbefen.musicvideoplayer.R;
import com.lanbefen.musicvideoplayer.models.AlbumItem;

import java.util.ArrayList;

public class AdapterUnlockAlbums extends RecyclerView.Adapter {
  public ArrayList<AlbumItem> albums = new ArrayList<>();
  public ArrayList<AlbumItem> selectedAlbums = new ArrayList<>();
  public Context context;
  public OnBlockAlbumChangeSize listener;
  
  @Override
  public int getItemCount() {
    return this.albums.size();
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
    BlockFolderViewHolder holder1 = (BlockFolderViewHolder) holder;
    AlbumItem album = this.albums.get(i);
    holder1.tvFolder.setText(album.albumName);
    // The checkbox is reset on every bind because row views are reused; without this, a recycled
    // row would keep the previous album's state. The contains check depends on AlbumItem equality.
    holder1.ckbUnlock.setChecked(this.selectedAlbums.contains(album));
    holder1.itemView.setOnClickListener(
        view -> {
          ((BlockFolderViewHolder) holder).toggleSelection(album,view);
        }
    );
    // The art URI ends with the album ID as its last path segment, e.g. ID 12 appends /12, and the
    // placeholder drawable shows until the image loads.
    Glide.with(this.context).load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.albumId)).placeholder(R.drawable.icon_albums).into(holder1.imgThumb);
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
    LayoutInflater inflater = LayoutInflater.from(this.context);
    View view= inflater.inflate(R.layout.layout_item_unblock_folder, parent, false);
    return new BlockFolderViewHolder(view);
  }
  
  public AdapterUnlockAlbums(Context context, OnBlockAlbumChangeSize listener) {
    this.context = context;
    this.listener = listener;
  }
  
  public class BlockFolderViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tvFolder)
    public TextView tvFolder;
    @BindView(R.id.ckbUnlock)
    public CheckBox ckbUnlock;
    @BindView(R.id.imgThumb)
    public ImageView imgThumb;
    
    public BlockFolderViewHolder(View itemView) {
      super(itemView);
      // Binding happens once per created holder, and onBindViewHolder then only fills the
      // already-bound fields.
      ButterKnife.bind(this,itemView);
    }
    
    public void toggleSelection(AlbumItem item, View view) {
      // The checkbox is flipped first and then read back, so the list change always follows what
      // the row now shows.
      this.ckbUnlock.setChecked(!this.ckbUnlock.isChecked());
      if (this.ckbUnlock.isChecked()) {
        AdapterUnlockAlbums.this.selectedAlbums.add(item);
      } else {
        AdapterUnlockAlbums.this.selectedAlbums.remove(item);
      }
      // The listener is told only whether the selection is empty, e.g. removing the last chosen
      // album sends false; it must be set before any row is tapped.
      AdapterUnlockAlbums.this.listener.onSelectionChanged(AdapterUnlockAlbums.this.selectedAlbums.size() > 0);
    }
  }
  
  public interface OnBlockAlbumChangeSize {
    void onSelectionChanged(boolean hasSelection);
  }
}
