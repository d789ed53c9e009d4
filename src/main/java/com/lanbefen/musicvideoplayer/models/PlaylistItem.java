/*
 * Playlist row as a Parcelable, written and rebuilt field by field in one fixed order; songCount
 * may be null.
 */
package com.lanbefen.musicvideoplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A FAVORITE_TABLE row: favoriteId names the playlist's song table.
 */
public class PlaylistItem implements Parcelable {
    public int playlistId;
    public String favoriteId;
    public String playlistName;
    public int thumbnail;
    public Integer songCount;

    public PlaylistItem(int playlistId, String favoriteId, String playlistName, int thumbnail, Integer songCount) {
        this.playlistId = playlistId;
        this.favoriteId = favoriteId;
        this.playlistName = playlistName;
        this.thumbnail = thumbnail;
        this.songCount = songCount;
    }

    /**
     * Reads int, string, string, int and then a tagged value, mirroring writeToParcel. readValue
     * returns null when a null songCount was written.
     */
    protected PlaylistItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readInt(),
                (Integer) in.readValue(Integer.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(playlistId);
        dest.writeString(favoriteId);
        dest.writeString(playlistName);
        dest.writeInt(thumbnail);
        // Uses writeValue rather than writeInt because songCount is an Integer that can be null.
        dest.writeValue(songCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds single items and arrays when a PlaylistItem is read back from a parcel.
     */
    public static final Creator<PlaylistItem> CREATOR = new Creator<PlaylistItem>() {
        public PlaylistItem createFromParcel(Parcel in) {
            return new PlaylistItem(in);
        }

        public PlaylistItem[] newArray(int size) {
            return new PlaylistItem[size];
        }
    };
}
