/*
 * Opens the version 1 SQLite database KeywordHistoryHelperDB and creates its TABLE_KEYWORD table,
 * holding an id, the keyword text and the time it was added.
 */
package com.lanbefen.musicvideoplayer.databases.fast_search_database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeywordHistoryHelperDatabase extends SQLiteOpenHelper {
    public KeywordHistoryHelperDatabase(Context context) {
        super(context, "KeywordHistoryHelperDB", null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS keeps this statement from failing when the table is already present.
        String createTable = "CREATE TABLE IF NOT EXISTS TABLE_KEYWORD(ID INTEGER PRIMARY KEY NOT NULL,KEYWORD NVARCHAR,TIME_ADDED INTEGER)";
        sqLiteDatabase.execSQL(createTable);
    }
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
}
