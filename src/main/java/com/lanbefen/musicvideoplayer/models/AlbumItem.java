/*
 * Album row that travels between components as a Parcelable. The parcel constructor reads the
 * fields back in exactly the order writeToParcel wrote them.
 */
package com.lanbefen.musicvideoplayer.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AlbumItem implements Parcelable {
    public long albumId;
    public String albumName;
    public String artistName;
    public Integer year;
    public int trackCount;
    public Uri albumArt;

    public AlbumItem(long albumId, String albumName, String artistName, Integer year, int trackCount, Uri albumArt) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.artistName = artistName;
        this.year = year;
        this.trackCount = trackCount;
        this.albumArt = albumArt;
    }

    /**
     * Reads in writeToParcel's order. The year goes through readValue, so a null year survives the
     * trip, and a null albumArt comes back as null.
     */
    protected AlbumItem(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), (Integer) in.readValue(Integer.class.getClassLoader()),
                in.readInt(), in.readParcelable(Uri.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(albumId);
        dest.writeString(albumName);
        dest.writeString(artistName);
        // writeValue tags the value with its type, which lets a null Integer be written where
        // writeInt could not.
        dest.writeValue(year);
        dest.writeInt(trackCount);
        dest.writeParcelable(albumArt, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlbumItem> CREATOR = new Creator<AlbumItem>() {
        public AlbumItem createFromParcel(Parcel in) {
            return new AlbumItem(in);
        }

        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };
}
