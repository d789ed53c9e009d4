/*
 * Reports whether an album or an artist is pinned by looking up its id in TABLE_ALBUM or
 * TABLE_ARTIST of the pin database. Both methods follow the same steps. They open the readable
 * database, query the rows whose id column equals the item's id, and return true when a row's id
 * read back matches. The cursor and the helper are closed afterwards.
 */
package com.lanbefen.musicvideoplayer.databases.pin_database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.AlbumItem;
import com.lanbefen.musicvideoplayer.models.ArtistItem;

public class AppPinDaoDatabase {
    public AppPinHelperDatabase helper;
    public SQLiteDatabase database;
    public AppPinDaoDatabase(AppPinHelperDatabase helperDatabase) {
        helper = helperDatabase;
    }
    @SuppressLint("Range")
    public boolean isAlbumPinned(AlbumItem albumItem) {
        database = helper.getReadableDatabase();
        boolean pinned = false;
        String selections = "ALBUM_ID" + " = ?";
        // The id is passed as a text bind argument. Because ALBUM_ID has INTEGER affinity, SQLite
        // compares it as a number, so an albumId of 42 matches the row whose ALBUM_ID is 42.
        String[] selectionArgs = new String[]{String.valueOf(albumItem.albumId)};
        Cursor cursor = database.query("TABLE_ALBUM", null, selections, selectionArgs, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long album = cursor.getLong(cursor.getColumnIndex("ALBUM_ID"));
                    // Re-checks the id read back from the row; since ALBUM_ID is the primary key,
                    // at most one row can match.
                    if (album == albumItem.albumId) {
                        pinned = true;
                    }
                }
            }
            cursor.close();
            // Closing the helper closes its open database; the next call reopens it through
            // getReadableDatabase.
            helper.close();
        } finally {
            // Runs even when counting or reading throws, so the cursor is released on every path.
            cursor.close();
        }
        return pinned;
    }
    @SuppressLint("Range")
    public boolean isArtistPinned(ArtistItem artistItem) {
        database = helper.getReadableDatabase();
        boolean pinned = false;
        String selections = "ARTIST_ID" + " = ?";
        // Same lookup as isAlbumPinned, run against TABLE_ARTIST and its ARTIST_ID column.
        String[] selectionArgs = new String[]{String.valueOf(artistItem.artistId)};
        Cursor cursor = database.query("TABLE_ARTIST", null, selections, selectionArgs, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long artist = cursor.getLong(cursor.getColumnIndex("ARTIST_ID"));
                    if (artist == artistItem.artistId) {
                        pinned = true;
                    }
                }
            }
            cursor.close();
            helper.close();
        } finally {
            cursor.close();
        }
        return pinned;
    }
}
