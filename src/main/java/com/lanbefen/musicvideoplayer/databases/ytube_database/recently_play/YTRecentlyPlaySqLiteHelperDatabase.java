/*
 * Opens the YoutubeRecentlyPlaySqLiteHelperDB database at version 1 and creates the table that
 * YTRecentlyPlayDatabase uses.
 */
package com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class YTRecentlyPlaySqLiteHelperDatabase extends SQLiteOpenHelper {

    public YTRecentlyPlaySqLiteHelperDatabase(Context context) {
        super(context, "YoutubeRecentlyPlaySqLiteHelperDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The table name matches the favourites table, but this table lives in this helper's own
        // file; LAST_PLAYING takes the place of the insert-time column and is the sort key for the
        // recently played list.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS YoutubeFavoriteDB(" +
                "ID INTEGER PRIMARY KEY," +
                "YT_ID TEXT," +
                "YT_TITLE TEXT," +
                "YT_URL TEXT," +
                "YT_ARTIST TEXT," +
                "YT_DURATION INTEGER," +
                "YT_THUMB TEXT," +
                "LAST_PLAYING TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
