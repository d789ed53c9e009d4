/*
 * Artist row as a Parcelable; its four fields are written and read back in one fixed order.
 */
package com.lanbefen.musicvideoplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtistItem implements Parcelable {
    public long artistId;
    public String artistName;
    public int artistAlbum;
    public int artistTrack;

    public ArtistItem(long artistId, String artistName, int artistAlbum, int artistTrack) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.artistAlbum = artistAlbum;
        this.artistTrack = artistTrack;
    }

    /**
     * The order must match writeToParcel: long, string, then the two ints. Swapping the two int
     * fields on one side would silently exchange their values.
     */
    protected ArtistItem(Parcel in) {
        this(in.readLong(), in.readString(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(artistId);
        dest.writeString(artistName);
        dest.writeInt(artistAlbum);
        dest.writeInt(artistTrack);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the static field the Parcelable mechanism looks up to rebuild single items and
     * arrays.
     */
    public static final Creator<ArtistItem> CREATOR = new Creator<ArtistItem>() {
        public ArtistItem createFromParcel(Parcel in) {
            return new ArtistItem(in);
        }

        public ArtistItem[] newArray(int size) {
            return new ArtistItem[size];
        }
    };
}
