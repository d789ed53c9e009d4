/*
 * Reads the album and artist tables defined by AppBlockHelperDatabase into model lists. Each
 * getter opens a readable database and turns every row into one item, looking columns up by name.
 * It then closes the cursor and the helper, so the next call reopens the database. An empty table
 * gives an empty list.
 */
package com.lanbefen.musicvideoplayer.databases.block_database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lanbefen.musicvideoplayer.models.AlbumItem;
import com.lanbefen.musicvideoplayer.models.ArtistItem;

import java.util.ArrayList;

public class AppBlockDatabase {
    public SQLiteDatabase database;
    public AppBlockHelperDatabase helper;

    public AppBlockDatabase(AppBlockHelperDatabase helper) {
        this.helper = helper;
    }

    @SuppressLint("Range")
    public ArrayList<AlbumItem> getAlbums() {
        ArrayList<AlbumItem> list = new ArrayList<>();
        // The handle is stored in the field but is closed together with the helper at the end of
        // the read.
        database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM TABLE_ALBUM", null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("ALBUM_ID"));
                        String name = cursor.getString(cursor.getColumnIndex("ALBUM_NAME"));
                        String artistName = cursor.getString(cursor.getColumnIndex("ALBUM_ARTIST_NAME"));
                        int year = cursor.getInt(cursor.getColumnIndex("ALBUM_YEAR"));
                        int trackCount = cursor.getInt(cursor.getColumnIndex("ALBUM_TRACK_COUNT"));
                        // Uri.parse needs a non-null string, so each album row read here must have
                        // ALBUM_THUMB set.
                        Uri thumb = Uri.parse(cursor.getString(cursor.getColumnIndex("ALBUM_THUMB")));
                        list.add(new AlbumItem(id, name, artistName, year, trackCount, thumb));
                    }
                }
                // Closed here after a full read; the finally block covers a row read that throws
                // before this point.
                cursor.close();
                // Closing the helper releases the database this method opened; a later call to
                // either getter opens it again.
                helper.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @SuppressLint("Range")
    public ArrayList<ArtistItem> getArtists() {
        ArrayList<ArtistItem> list = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM TABLE_ARTIST", null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Same walk as getAlbums. Columns are read by the names created in
                        // AppBlockHelperDatabase.onCreate, so renaming a column there means
                        // changing it here too.
                        long id = cursor.getLong(cursor.getColumnIndex("ARTIST_ID"));
                        String name = cursor.getString(cursor.getColumnIndex("ARTIST_NAME"));
                        int albumCount = cursor.getInt(cursor.getColumnIndex("ARTIST_ALBUM_COUNT"));
                        int trackCount = cursor.getInt(cursor.getColumnIndex("ARTIST_TRACK_COUNT"));
                        list.add(new ArtistItem(id, name, albumCount, trackCount));
                    }
                }
                cursor.close();
                helper.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
