/*
 * Binds the lyrics browser screen's views into the fields of an ActivityBrowserLyrics and routes
 * four clickable views to its single OnClick method. The constructor can only run once the layout
 * holding these IDs is in place, since every lookup is required. unbind reverses it by nulling the
 * target's fields and detaching the listeners, and it may run only once. The View fields keep the
 * clickable views so unbind can still reach them after the lookup.
 */
package com.lanbefen.musicvideoplayer.view.activity.lyrics;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.lanbefen.musicvideoplayer.R;

public class ActivityBrowserLyrics_ViewBinding implements Unbinder {
  /**
   * Held until unbind, which sets it to null and later uses that null to detect a second call.
   */
  public ActivityBrowserLyrics target;

  public View viewCancelSave;

  public View viewSaveLyric;

  public View viewBack;

  public View viewOnClick;

  /**
   * Each required lookup throws if the ID is absent from source, and the quoted description names
   * the field or method in that error, so a layout missing any of these IDs fails here rather than
   * later.
   */
  public ActivityBrowserLyrics_ViewBinding(ActivityBrowserLyrics target, View source) {
    this.target = target;

    target.webviewLyric = Utils.findRequiredViewAsType(source, R.id.wv_browser_lyrics, "field 'webviewLyric'", WebView.class);
    target.loadingView = Utils.findRequiredViewAsType(source, R.id.layout_loading, "field 'loadingView'", BootstrapProgressBar.class);
    target.viewAskSaveLyric = Utils.findRequiredViewAsType(source, R.id.view_ask_save_lyric, "field 'viewAskSaveLyric'", ConstraintLayout.class);
    target.tooltipCopy = Utils.findRequiredViewAsType(source, R.id.tooltip_copy, "field 'tooltipCopy'", LinearLayout.class);
    target.tvPreviewLyric = Utils.findRequiredViewAsType(source, R.id.tv_lyrics, "field 'tvPreviewLyric'", TextView.class);
    // The view is looked up once as a plain View so the same reference can be cast for the field
    // and also given the click listener.
    View view = Utils.findRequiredView(source, R.id.btn_cancel_save, "field 'btnCancelSave' and method 'OnClick'");
    target.btnCancelSave = Utils.castView(view, R.id.btn_cancel_save, "field 'btnCancelSave'", TextView.class);
    viewCancelSave = view;
    // All clicks go to the one OnClick method, which must tell the buttons apart by the view
    // passed in; the debouncing listener drops further clicks until the main thread has moved on
    // from the first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_save_lyric, "field 'btnSaveLyric' and method 'OnClick'");
    target.btnSaveLyric = Utils.castView(view, R.id.btn_save_lyric, "field 'btnSaveLyric'", TextView.class);
    viewSaveLyric = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'OnClick'");
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", ImageButton.class);
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
    target.imgTheme = Utils.findRequiredViewAsType(source, R.id.img_theme, "field 'imgTheme'", ImageView.class);
    target.blackTspView = Utils.findRequiredView(source, R.id.view_black_tsp, "field 'blackTspView'");
    // view_click has no field on the target, so viewOnClick is its only reference, kept so unbind
    // can detach it.
    view = Utils.findRequiredView(source, R.id.view_click, "method 'OnClick'");
    viewOnClick = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityBrowserLyrics target = this.target;
    // A second unbind fails here because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webviewLyric = null;
    target.loadingView = null;
    target.viewAskSaveLyric = null;
    target.tooltipCopy = null;
    target.tvPreviewLyric = null;
    target.btnCancelSave = null;
    target.btnSaveLyric = null;
    target.btnBack = null;
    target.imgTheme = null;
    target.blackTspView = null;

    // Listeners are removed so the views stop holding the anonymous listeners, each of which
    // captures the activity.
    viewCancelSave.setOnClickListener(null);
    viewCancelSave = null;
    viewSaveLyric.setOnClickListener(null);
    viewSaveLyric = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewOnClick.setOnClickListener(null);
    viewOnClick = null;
  }
}
