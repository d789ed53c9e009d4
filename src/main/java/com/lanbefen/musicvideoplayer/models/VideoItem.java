/*
 * Mutable video record. It is neither Parcelable nor Serializable, and equality and hashing use
 * videoId only.
 */
package com.lanbefen.musicvideoplayer.models;

/**
 * One video from the media store or the favourite table. thumbnail holds the artist column and
 * folderName the resolution, as the loaders fill them. Two items are equal when their ids are.
 */
public class VideoItem {
    public long videoId;
    public String title;
    public String path;
    public String thumbnail;
    /** Milliseconds. */
    public long duration;
    /** Whole megabytes. */
    public long size;
    public String folderName;
    public long dateAdded;

    public VideoItem(long videoId, String title, String path, String thumbnail, long duration, long size,
                     String folderName, long dateAdded) {
        this.videoId = videoId;
        this.title = title;
        this.path = path;
        this.thumbnail = thumbnail;
        this.duration = duration;
        this.size = size;
        this.folderName = folderName;
        this.dateAdded = dateAdded;
    }

    @Override
    public boolean equals(Object o) {
        // Only videoId is compared, so items that differ in title, path or size but share an id
        // count as equal in list lookups and removals.
        return o instanceof VideoItem && ((VideoItem) o).videoId == videoId;
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so sets and maps agree with it.
        return Long.hashCode(videoId);
    }
}
