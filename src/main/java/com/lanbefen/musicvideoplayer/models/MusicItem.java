/*
 * Mutable song record that can be serialized whole, since every field is a primitive or a String;
 * equality and hashing rest on id alone.
 */
package com.lanbefen.musicvideoplayer.models;

import java.io.Serializable;

/**
 * One song, from the media store or a playlist table. Two items are equal when their ids are.
 */
public class MusicItem implements Serializable {
    public long id;
    public String title;
    public String artist;
    public String album;
    public int trackNumber;
    public long albumId;
    public String genre;
    public String path;
    public boolean fav;
    public String year;
    public String lyrics;
    public long artistId;
    /** Milliseconds, as text. */
    public String duration;
    /** Last time played, epoch milliseconds (playlist tables). */
    public long hourPlay;
    public int dateAdded;
    /**
     * A UI selection flag that can be changed after construction and is ignored by equals.
     */
    public boolean selected;

    /**
     * Shorter form for callers that have no selection state; it leaves selected false.
     */
    public MusicItem(long id, String title, String artist, String album, int trackNumber, long albumId,
                     String genre, String path, boolean fav, String year, String lyrics, long artistId,
                     String duration, long hourPlay, int dateAdded) {
        this(id, title, artist, album, trackNumber, albumId, genre, path, fav, year, lyrics, artistId,
                duration, hourPlay, dateAdded, false);
    }

    public MusicItem(long id, String title, String artist, String album, int trackNumber, long albumId,
                     String genre, String path, boolean fav, String year, String lyrics, long artistId,
                     String duration, long hourPlay, int dateAdded, boolean selected) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.trackNumber = trackNumber;
        this.albumId = albumId;
        this.genre = genre;
        this.path = path;
        this.fav = fav;
        this.year = year;
        this.lyrics = lyrics;
        this.artistId = artistId;
        this.duration = duration;
        this.hourPlay = hourPlay;
        this.dateAdded = dateAdded;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Only id is compared. Two items with the same id, one with fav true and one with fav
        // false, still match in contains, indexOf and remove.
        return o instanceof MusicItem && ((MusicItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, which keeps the item usable as a HashMap or
        // HashSet key.
        return Long.hashCode(id);
    }
}
