package com.lanbefen.musicvideoplayer.databases.fast_search_database;

import android.database.sqlite.SQLiteDatabase;

public class KeywordHistoryDatabase {
    public KeywordHistoryHelperDatabase helper;
    public SQLiteDatabase database;
    public KeywordHistoryDatabase(KeywordHistoryHelperDatabase helperDatabase) {
        helper = helperDatabase;
    }
    /**
     * Deletes every history row whose KEYWORD equals value exactly and returns the number of rows
     * removed.
     */
    public long deleteKeyword(String value) {
        database = helper.getWritableDatabase();
        String whereClause = "KEYWORD";
        return database.delete("TABLE_KEYWORD", whereClause + " = ?", new String[]{value});
    }
}
