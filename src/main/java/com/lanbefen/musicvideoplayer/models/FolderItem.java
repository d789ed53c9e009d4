/*
 * Video folder row as a Parcelable, written and read back field by field in one fixed order.
 */
package com.lanbefen.musicvideoplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

public class FolderItem implements Parcelable {
    public String folderName;
    public int fileCount;
    public String folderPath;
    public int parentId;

    public FolderItem(String folderName, int fileCount, String folderPath, int parentId) {
        this.folderName = folderName;
        this.fileCount = fileCount;
        this.folderPath = folderPath;
        this.parentId = parentId;
    }

    /**
     * Reads string, int, string, int, as writeToParcel wrote them. Because strings and ints
     * alternate, reordering either side shifts every later field.
     */
    protected FolderItem(Parcel in) {
        this(in.readString(), in.readInt(), in.readString(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeInt(fileCount);
        dest.writeString(folderPath);
        dest.writeInt(parentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds single items and arrays for the Parcelable mechanism.
     */
    public static final Creator<FolderItem> CREATOR = new Creator<FolderItem>() {
        public FolderItem createFromParcel(Parcel in) {
            return new FolderItem(in);
        }

        public FolderItem[] newArray(int size) {
            return new FolderItem[size];
        }
    };
}
