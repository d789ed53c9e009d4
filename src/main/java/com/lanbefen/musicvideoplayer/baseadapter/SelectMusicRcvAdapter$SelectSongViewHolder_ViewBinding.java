package com.lanbefen.musicvideoplayer.baseadapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.imageview.ShapeableImageView;

/**
 * Fills the holder's fields by view id. If the row layout lacks any of these views, creating the
 * holder fails.
 */
public class SelectMusicRcvAdapter$SelectSongViewHolder_ViewBinding implements Unbinder {
  public SelectMusicRcvAdapter$SelectSongViewHolder_ViewBinding(SelectMusicRcvAdapter.SelectSongViewHolder holder,
      View source) {
    holder.imgThumb = Utils.findRequiredViewAsType(source, 2131363046, "field 'imgThumb'", ShapeableImageView.class);
    holder.tvTitle = Utils.findRequiredViewAsType(source, 2131364578, "field 'tvTitle'", TextView.class);
    holder.tv_duration = Utils.findRequiredViewAsType(source, 2131364593, "field 'tv_duration'", TextView.class);
    holder.ckbSelectSong = Utils.findRequiredViewAsType(source, 2131362083, "field 'ckbSelectSong'", CheckBox.class);
    holder.parentLayout = Utils.findRequiredViewAsType(source, 2131364209, "field 'parentLayout'", ConstraintLayout.class);
  }

  /**
   * Leaves the holder's fields set, since the views live as long as the row.
   */
  @Override
  public void unbind() {
    // Nothing to release.
  }
}
