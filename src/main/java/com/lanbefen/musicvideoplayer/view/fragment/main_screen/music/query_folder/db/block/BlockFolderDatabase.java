/*
 * Adds folders to the BLOCK_FOLDER table of the database opened by the given
 * BlockFolderHelperDatabase. Each blockFolder call asks the helper for a writable database, keeps
 * it in the public database field, and inserts the folder's path, name and parentId as one row.
 */
package com.lanbefen.musicvideoplayer.view.fragment.main_screen.music.query_folder.db.block;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.FolderItem;

public class BlockFolderDatabase {
    public BlockFolderHelperDatabase helper;
    public SQLiteDatabase database;

    public BlockFolderDatabase(BlockFolderHelperDatabase helper) {
        this.helper = helper;
    }

    public boolean blockFolder(FolderItem folderItem) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("FOLDER_PATH", folderItem.folderPath);
        values.put("FOLDER_NAME", folderItem.folderName);
        values.put("FOLDER_ID", Integer.valueOf(folderItem.parentId));
        // FOLDER_PATH is the table's primary key, so inserting a path that is already blocked adds
        // no second row.
        database.insert("BLOCK_FOLDER", null, values);
        return true;
    }
}
