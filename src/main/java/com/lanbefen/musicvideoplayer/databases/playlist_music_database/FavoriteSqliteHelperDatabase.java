/*
 * Opens the version 1 SQLite database FavoriteSqliteHelperDB and creates FAVORITE_TABLE with an
 * integer ID, a text FAVORITE_ID as primary key, and a FAVORITE_NAME.
 */
package com.lanbefen.musicvideoplayer.databases.playlist_music_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteSqliteHelperDatabase extends SQLiteOpenHelper {
    public FavoriteSqliteHelperDatabase(Context context) {
        super(context, "FavoriteSqliteHelperDB", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // FAVORITE_ID is the key rather than ID, so two rows may share an ID but never a
        // FAVORITE_ID.
        String createTable = "CREATE TABLE IF NOT EXISTS FAVORITE_TABLE(ID INTEGER, FAVORITE_ID NVARCHAR PRIMARY KEY, FAVORITE_NAME NVARCHAR) ";
        sqLiteDatabase.execSQL(createTable);
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
