/*
 * Reads and deletes search keywords kept in TABLE_KEYWORD of the helper's database. getAllKeyword
 * returns them ordered by TIME_ADDED, newest first, and deleteKeyword removes the rows whose
 * keyword equals the given text.
 */
package com.lanbefen.musicvideoplayer.databases.fast_search_database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.KeywordHistoryItem;

import java.util.ArrayList;

public class KeywordHistoryDatabase {
    public KeywordHistoryHelperDatabase helper;
    public SQLiteDatabase database;
    public KeywordHistoryDatabase(KeywordHistoryHelperDatabase helperDatabase) {
        helper = helperDatabase;
    }
    public long deleteKeyword(String value) {
        database = helper.getWritableDatabase();
        String whereClause = "KEYWORD";
        // Returns the number of rows deleted; repeated entries of the same keyword are all removed
        // together.
        return database.delete("TABLE_KEYWORD", whereClause + " = ?", new String[]{value});
    }

    /**
     * The saved keywords, newest first.
     */
    public ArrayList<KeywordHistoryItem> getAllKeyword() {
        ArrayList<KeywordHistoryItem> keywords = new ArrayList<>();
        database = helper.getReadableDatabase();
        // Try-with-resources closes the cursor even if reading a row throws. Column 0 is KEYWORD,
        // the only column selected.
        try (Cursor cursor = database.rawQuery("SELECT KEYWORD FROM TABLE_KEYWORD ORDER BY TIME_ADDED DESC", null)) {
            while (cursor.moveToNext()) {
                keywords.add(new KeywordHistoryItem(cursor.getString(0)));
            }
        }
        return keywords;
    }
}
