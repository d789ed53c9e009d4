/*
 * Opens the PIN_FOLDER_DB SQLite database at schema version 1 through SQLiteOpenHelper, whose
 * onCreate makes the PIN_FOLDER table of folder path, name and id the first time the database is
 * opened.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.pin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PinFolderHelperDatabase extends SQLiteOpenHelper {
    public PinFolderHelperDatabase(Context context) {
        super(context, "PIN_FOLDER_DB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on FOLDER_PATH allows at most one row per folder path.
        db.execSQL("CREATE TABLE IF NOT EXISTS PIN_FOLDER(FOLDER_PATH NVARCHAR PRIMARY KEY NOT NULL,FOLDER_NAME NVARCHAR,FOLDER_ID INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
