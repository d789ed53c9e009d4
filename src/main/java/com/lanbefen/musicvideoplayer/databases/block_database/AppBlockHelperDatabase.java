/*
 * Opens or creates the SQLite file named AppBlockHelperDB at schema version 1 and defines the
 * album and artist tables when the file is first created.
 */
package com.lanbefen.musicvideoplayer.databases.block_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppBlockHelperDatabase extends SQLiteOpenHelper {
    public AppBlockHelperDatabase(Context context) {
        super(context, "AppBlockHelperDB", null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS makes a rerun harmless. INTEGER PRIMARY KEY makes each id the table's
        // rowid, and NVARCHAR columns take SQLite's text affinity.
        String sqlAlbum = "CREATE TABLE IF NOT EXISTS TABLE_ALBUM(" +
                "ALBUM_ID INTEGER PRIMARY KEY NOT NULL," +
                "ALBUM_NAME NVARCHAR," +
                "ALBUM_ARTIST_NAME NVARCHAR," +
                "ALBUM_YEAR INTEGER," +
                "ALBUM_TRACK_COUNT INTEGER," +
                "ALBUM_THUMB NVARCHAR" +
                ")";
        sqLiteDatabase.execSQL(sqlAlbum);
        String sqlArtist = "CREATE TABLE IF NOT EXISTS TABLE_ARTIST(" +
                "ARTIST_ID INTEGER PRIMARY KEY NOT NULL," +
                "ARTIST_NAME NVARCHAR," +
                "ARTIST_ALBUM_COUNT INTEGER," +
                "ARTIST_TRACK_COUNT INTEGER" +
                ")";
        sqLiteDatabase.execSQL(sqlArtist);
    }

    /**
     * Runs only if the version passed to super rises above the stored one. It alters nothing, so
     * existing tables keep their columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
