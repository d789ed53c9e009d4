/*
 * Two row kinds, folder and song, each with a fixed int code, 0 and 1.
 */
package com.lanbefen.musicvideoplayer.baseadapter;

public enum ViewType {
    TYPE_FOLDER(0),
    TYPE_SONG(1);
    public final int type;
    ViewType(int type) {
        this.type = type;
    }
}
