/*
 * Opens the FavoriteVideoSqLiteHelperDB database at version 1 and creates the FAVORITE_VIDEO table
 * that FavoriteVideoDatabase reads and writes.
 */
package com.lanbefen.musicvideoplayer.databases.playlist_video_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteVideoSqLiteHelperDatabase extends SQLiteOpenHelper {

    public FavoriteVideoSqLiteHelperDatabase(Context context) {
        super(context, "FavoriteVideoSqLiteHelperDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // ID INTEGER PRIMARY KEY aliases the SQLite rowid, so each insert gets a fresh id that
        // FavoriteVideoDatabase can sort by; VIDEO_PATH is the only column declared NOT NULL.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS FAVORITE_VIDEO(" +
                "ID INTEGER PRIMARY KEY," +
                "VIDEO_ID TEXT," +
                "VIDEO_TITLE TEXT," +
                "VIDEO_PATH TEXT  NOT NULL," +
                "VIDEO_ARTIST TEXT," +
                "VIDEO_DURATION INTEGER," +
                "VIDEO_SIZE INTEGER," +
                "VIDEO_RESOLUTION INTEGER," +
                "VIDEO_DATE_TAKEN INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
