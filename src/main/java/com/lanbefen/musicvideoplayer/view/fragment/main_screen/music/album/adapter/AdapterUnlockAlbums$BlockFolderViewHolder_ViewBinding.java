/*
 * Fills the three view fields of an album row holder from its inflated row, throwing if any of the
 * IDs is missing from that row. unbind is empty because this binding keeps no reference to the
 * holder, so there is nothing for it to clear.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.album.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanbefen.musicvideoplayer.R;

public class AdapterUnlockAlbums$BlockFolderViewHolder_ViewBinding implements Unbinder {
  public AdapterUnlockAlbums$BlockFolderViewHolder_ViewBinding(AdapterUnlockAlbums.BlockFolderViewHolder target, View source) {
    target.tvFolder = Utils.findRequiredViewAsType(source, R.id.tvFolder, "field 'tvFolder'", TextView.class);
    target.ckbUnlock = Utils.findRequiredViewAsType(source, R.id.ckbUnlock, "field 'ckbUnlock'", CheckBox.class);
    target.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
  }
  
  @Override
  public void unbind() {
  }
}
