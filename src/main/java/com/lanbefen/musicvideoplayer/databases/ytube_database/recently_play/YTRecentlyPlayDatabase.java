/*
 * Records online videos that have been played, in a separate database file whose table shares the
 * YoutubeFavoriteDB name with the favourites store; because the files are separate, neither store
 * sees the other's rows. insert stamps LAST_PLAYING with the current time, getRecentlyPlayed lists
 * rows by that value in descending order, readItem fetches one video's rows, and delete removes
 * them. Each method fetches a handle into the shared database field, and getRecentlyPlayed closes
 * the helper after reading.
 */
package com.lanbefen.musicvideoplayer.databases.ytube_database.recently_play;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.YoutubeItem;

import java.util.ArrayList;

public class YTRecentlyPlayDatabase {

    public SQLiteDatabase database;
    public final YTRecentlyPlaySqLiteHelperDatabase helper;

    public YTRecentlyPlayDatabase(YTRecentlyPlaySqLiteHelperDatabase db) {
        this.helper = db;
    }

    public ArrayList<YoutubeItem> getRecentlyPlayed() {
        ArrayList<YoutubeItem> favoriteArrayList = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Descending LAST_PLAYING puts the latest stored play first; each call to insert adds
            // its own row.
            cursor = database.rawQuery("SELECT * FROM YoutubeFavoriteDB ORDER BY LAST_PLAYING DESC", null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Columns are read by name; LAST_PLAYING is used only for sorting and is
                        // not passed to YoutubeItem.
                        int ID = cursor.getInt(cursor.getColumnIndex("ID"));
                        String videoID = cursor.getString(cursor.getColumnIndex("YT_ID"));
                        String videoTitle = cursor.getString(cursor.getColumnIndex("YT_TITLE"));
                        String videoArtist = cursor.getString(cursor.getColumnIndex("YT_ARTIST"));
                        String videoUrl = cursor.getString(cursor.getColumnIndex("YT_URL"));
                        String videoThumb = cursor.getString(cursor.getColumnIndex("YT_THUMB"));
                        long videoDuration = cursor.getLong(cursor.getColumnIndex("YT_DURATION"));

                        YoutubeItem favorite = new YoutubeItem(ID, videoID, videoUrl, videoTitle,
                                videoDuration, videoThumb, videoArtist);

                        favoriteArrayList.add(favorite);
                    }
                }
                cursor.close();
                // Closing the helper also closes the shared handle, and a later method call
                // reopens it; the second cursor close in the finally block does nothing more.
                helper.close();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return favoriteArrayList;
    }

    /**
     * The rows stored for this video; an empty cursor when it was not played yet.
     */
    public Cursor readItem(YoutubeItem youtubeItem) {
        database = helper.getReadableDatabase();
        // The caller owns the returned cursor and has to close it.
        return database.rawQuery("SELECT * FROM YoutubeFavoriteDB WHERE YT_ID = ?", new String[]{String.valueOf(youtubeItem.videoId)});
    }

    public void delete(String videoId) {
        database = helper.getWritableDatabase();
        // Every row for this id is removed, so calling this before insert leaves one row per video
        // instead of one row per play.
        database.delete("YoutubeFavoriteDB", "YT_ID = ?", new String[]{videoId});
    }

    /**
     * Stores the video with the time it was played, epoch milliseconds, as LAST_PLAYING. Returns
     * the row id, or -1 on failure.
     */
    public long insert(YoutubeItem youtubeItem) {
        database = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("YT_ID", youtubeItem.videoId);
        cv.put("YT_ARTIST", youtubeItem.artist);
        cv.put("YT_DURATION", youtubeItem.duration);
        cv.put("YT_THUMB", youtubeItem.urlThumb);
        cv.put("YT_TITLE", youtubeItem.title);
        cv.put("YT_URL", youtubeItem.urlVideo);
        cv.put("LAST_PLAYING", System.currentTimeMillis());
        return database.insert("YoutubeFavoriteDB", null, cv);
    }
}
