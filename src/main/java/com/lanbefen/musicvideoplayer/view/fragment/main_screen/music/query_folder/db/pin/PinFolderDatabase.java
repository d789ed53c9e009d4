/*
 * Keeps the set of pinned folders in the PIN_FOLDER table, keyed by folder path. pinFolder inserts
 * a row of path, name and parentId, unpinFolder deletes the row with the folder's path, and
 * isPinned queries for that path. Each method fetches its database from the helper again instead
 * of reusing the public database field. This matters because isPinned closes the helper when it is
 * done, and the next call then reopens the database through getWritableDatabase or
 * getReadableDatabase.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.pin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.FolderItem;

public class PinFolderDatabase {
    public PinFolderHelperDatabase helper;
    public SQLiteDatabase database;

    public PinFolderDatabase(PinFolderHelperDatabase helper) {
        this.helper = helper;
    }

    /**
     * Returns the number of rows deleted, which the FOLDER_PATH primary key limits to 0 or 1.
     */
    public long unpinFolder(FolderItem folderItem) {
        database = helper.getWritableDatabase();
        return database.delete(
                "PIN_FOLDER",
                "FOLDER_PATH = ?",
                new String[]{folderItem.folderPath}
        );
    }

    public boolean pinFolder(FolderItem folderItem) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FOLDER_PATH", folderItem.folderPath);
        values.put("FOLDER_NAME", folderItem.folderName);
        values.put("FOLDER_ID", Integer.valueOf(folderItem.parentId));
        // A path that is already pinned breaks the primary key, so no second row is added.
        database.insert("PIN_FOLDER", null, values);
        return true;
    }

    public boolean isPinned(FolderItem folder) {
        boolean result = false;
        database = helper.getReadableDatabase();
        Cursor cursor = database.query(
                "PIN_FOLDER",
                null,
                "FOLDER_PATH = ?",
                new String[]{folder.folderPath},
                null,
                null,
                null
        );
        try {
            // The query already filters on FOLDER_PATH, so any row it returns sets result; the
            // equals check repeats that match.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    if (cursor.getString(cursor.getColumnIndex("FOLDER_PATH")).equals(folder.folderPath)) {
                        result = true;
                    }
                }
            }
            cursor.close();
            // Closing the helper also closes the shared database, so the next call on this object
            // opens it again.
            helper.close();
            return result;
        } finally {
            cursor.close();
        }
    }
}
