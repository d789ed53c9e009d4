/*
 * Opens the version 1 SQLite database LyricsHelperDB and creates its LYRICS table, keyed by the
 * song's path and holding the song name, the lyric text and an integer lyric type.
 */
package com.lanbefen.musicvideoplayer.databases.lyrics_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LyricsHelperDatabase extends SQLiteOpenHelper {
    public LyricsHelperDatabase(Context context) {
        super(context, "LyricsHelperDB", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // PATH_SONG is the primary key, so each song path holds at most one lyrics row.
        String createTable = "CREATE TABLE IF NOT EXISTS LYRICS(PATH_SONG NVARCHAR PRIMARY KEY NOT NULL,NAME_SONG NVARCHAR,LYRIC_SONG NVARCHAR,TYPE_LYRIC INTEGER)";
        sqLiteDatabase.execSQL(createTable);
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
