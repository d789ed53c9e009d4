/*
 * Plain holder for one library entry: a title, a count and two int resource ids for its thumbnail
 * and background, with no behaviour.
 */
package com.lanbefen.musicvideoplayer.models;

public class LibraryRecordItem {
    public String recordTitle;
    public int itemCount;
    public int thumbResId;
    public int backgroundResId;

    public LibraryRecordItem(String recordTitle, int itemCount, int thumbResId, int backgroundResId) {
        this.recordTitle = recordTitle;
        this.itemCount = itemCount;
        this.thumbResId = thumbResId;
        this.backgroundResId = backgroundResId;
    }
}
