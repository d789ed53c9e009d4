/*
 * Reads saved lyrics through the helper and maps each row of the LYRICS table to a
 * LyricsOnlineDatabase object.
 */
package com.lanbefen.musicvideoplayer.databases.lyrics_database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class LyricsDaoDatabase {
    public LyricsHelperDatabase helper;
    public SQLiteDatabase database;

    public LyricsDaoDatabase(LyricsHelperDatabase helperDatabase) {
        helper = helperDatabase;
    }

    /**
     * Every saved lyric, in table order.
     */
    public ArrayList<LyricsOnlineDatabase> getAllLyrics() {
        ArrayList<LyricsOnlineDatabase> lyrics = new ArrayList<>();
        // The handle is fetched from the helper on every call and kept in database. It is not
        // closed here, so its lifetime stays with the helper.
        database = helper.getReadableDatabase();
        // Columns are read by position 0 to 3 in the SELECT's order, so the select list and the
        // constructor arguments must stay aligned. The cursor is closed even if reading a row
        // throws.
        try (Cursor cursor = database.rawQuery("SELECT PATH_SONG, NAME_SONG, LYRIC_SONG, TYPE_LYRIC FROM LYRICS", null)) {
            while (cursor.moveToNext()) {
                lyrics.add(new LyricsOnlineDatabase(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3)));
            }
        }
        // An empty table gives an empty list, never null.
        return lyrics;
    }
}
