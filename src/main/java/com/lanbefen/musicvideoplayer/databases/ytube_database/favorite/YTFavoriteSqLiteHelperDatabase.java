/*
 * Opens the YoutubeFavoriteSqLiteHelperDB database at version 1 and creates the YoutubeFavoriteDB
 * table that YTFavoriteDatabase uses.
 */
package com.lanbefen.musicvideoplayer.databases.ytube_database.favorite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class YTFavoriteSqLiteHelperDatabase extends SQLiteOpenHelper {

    public YTFavoriteSqLiteHelperDatabase(Context context) {
        super(context, "YoutubeFavoriteSqLiteHelperDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // YT_ID has no unique constraint, so the table can hold several rows for one video;
        // YT_TIME_INSERT holds the epoch-millisecond time that orders the list.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS YoutubeFavoriteDB(" +
                "ID INTEGER PRIMARY KEY," +
                "YT_ID TEXT," +
                "YT_TITLE TEXT," +
                "YT_URL TEXT," +
                "YT_ARTIST TEXT," +
                "YT_DURATION INTEGER," +
                "YT_THUMB TEXT," +
                "YT_TIME_INSERT INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
