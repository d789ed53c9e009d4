/*
 * Fills the five public view fields of a SelectMusicRcvAdapter.SelectSongViewHolder from a row's
 * root view, looking each one up by resource id and expected type. ButterKnife.bind in the
 * holder's constructor runs this constructor. Unbind releases nothing and leaves the fields set.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.imageview.ShapeableImageView;
import com.lanbefen.musicvideoplayer.R;

public class SelectMusicRcvAdapter$SelectSongViewHolder_ViewBinding implements Unbinder {
  public SelectMusicRcvAdapter$SelectSongViewHolder_ViewBinding(SelectMusicRcvAdapter.SelectSongViewHolder holder,
      View source) {
    holder.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ShapeableImageView.class);
    holder.tvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'tvTitle'", TextView.class);
    // The layout id is tv_duration while the field is tvDuration. The quoted string only names the
    // field in the error raised when the view is missing or has another type.
    holder.tvDuration = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'tvDuration'", TextView.class);
    holder.ckbSelectSong = Utils.findRequiredViewAsType(source, R.id.ckbSelectSong, "field 'ckbSelectSong'", CheckBox.class);
    holder.parentLayout = Utils.findRequiredViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    // Nothing to release.
  }
}
