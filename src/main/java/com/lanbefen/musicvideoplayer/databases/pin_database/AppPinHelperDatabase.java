/*
 * Opens the version 1 SQLite database AppPinHelperDB and creates two tables. TABLE_ALBUM is keyed
 * by album id and holds name, artist, year, track count and thumbnail. TABLE_ARTIST is keyed by
 * artist id and holds name, album count and track count.
 */
package com.lanbefen.musicvideoplayer.databases.pin_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppPinHelperDatabase extends SQLiteOpenHelper {
    public AppPinHelperDatabase(Context context) {
        super(context, "AppPinHelperDB", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createTableAlbum = "CREATE TABLE IF NOT EXISTS TABLE_ALBUM(ALBUM_ID INTEGER PRIMARY KEY NOT NULL,ALBUM_NAME NVARCHAR,ALBUM_ARTIST_NAME NVARCHAR,ALBUM_YEAR INTEGER,ALBUM_TRACK_COUNT INTEGER,ALBUM_THUMB NVARCHAR)";
        sqLiteDatabase.execSQL(createTableAlbum);
        // Both tables are created in the same onCreate, which SQLiteOpenHelper runs only when the
        // database file is first created.
        String createTableArtist = "CREATE TABLE IF NOT EXISTS TABLE_ARTIST(ARTIST_ID INTEGER PRIMARY KEY NOT NULL,ARTIST_NAME NVARCHAR,ARTIST_ALBUM_COUNT INTEGER,ARTIST_TRACK_COUNT INTEGER)";
        sqLiteDatabase.execSQL(createTableArtist);
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
