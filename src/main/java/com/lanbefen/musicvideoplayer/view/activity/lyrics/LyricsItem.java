/*
 * Holds raw lyrics text for a track and decides whether that text fits one of the formats
 * registered in parserClasses. canParseText tries each registered class in turn by creating an
 * instance reflectively, so every registered class needs an accessible no-argument constructor. A
 * class that fails to instantiate has its exception printed, and the next class is tried.
 */
package com.lanbefen.musicvideoplayer.view.activity.lyrics;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.models.lyrics.SynchronizedLyricsLRC;

import java.util.ArrayList;

public class LyricsItem {
  public MusicItem musicItem;
  public boolean parsed = false;
  public boolean matched = false;
  public String text;
  public static final ArrayList<Class<? extends LyricsItem>> parserClasses;
  
  static {
    parserClasses = new ArrayList<>();
    parserClasses.add(SynchronizedLyricsLRC.class);
  }
  
  public boolean tryParse() {
    return this.markMatched(true).matched;
  }
  
  // Returns true as soon as one of the registered lyric formats accepts the text.
  public static boolean canParseText(String text) {
    for (Class<? extends LyricsItem> clazz : LyricsItem.parserClasses) {
      try {
        LyricsItem item = clazz.newInstance();
        item.musicItem = null;
        item.text = text;
        if (item.tryParse()) return true;
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }
  
  // The argument is ignored; both flags are always set.
  public LyricsItem markMatched(boolean matched) {
    this.matched = true;
    this.parsed = true;
    return this;
  }
  
  public String getNormalizedText() {
    // Trims the ends and collapses any run of three or more line breaks into one blank line, e.g.
    // "a\n\n\n\nb" becomes "a\r\n\r\nb".
    return this.text.trim().replaceAll("(\r?\n){3,}", "\r\n\r\n");
  }
}
