/*
 * Keeps favourite online videos as YoutubeItem rows in the YoutubeFavoriteDB table that
 * YTFavoriteSqLiteHelperDatabase creates. insertFavorite stamps each row with the current time,
 * getAllFavorites returns the rows newest first, readItem looks up one video's rows, and
 * deleteFavorite removes them. Every method fetches a handle from the helper into the shared
 * database field. getAllFavorites closes the helper when it finishes, and the next call reopens it
 * through getReadableDatabase or getWritableDatabase.
 */
package com.lanbefen.musicvideoplayer.databases.ytube_database.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanbefen.musicvideoplayer.models.YoutubeItem;

import java.util.ArrayList;

public class YTFavoriteDatabase {

    public SQLiteDatabase database;
    public final YTFavoriteSqLiteHelperDatabase helper;

    public YTFavoriteDatabase(YTFavoriteSqLiteHelperDatabase db) {
        this.helper = db;
    }

    public void deleteFavorite(YoutubeItem youtubeItem) {
        database = helper.getWritableDatabase();
        // Deletes every row with this YT_ID, so any duplicate rows for the video are removed
        // together.
        database.delete("YoutubeFavoriteDB", "YT_ID = ?", new String[]{String.valueOf(youtubeItem.videoId)});
    }

    public long insertFavorite(YoutubeItem youtubeItem) {
        database = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("YT_ID", youtubeItem.videoId);
        cv.put("YT_ARTIST", youtubeItem.artist);
        cv.put("YT_DURATION", youtubeItem.duration);
        cv.put("YT_THUMB", youtubeItem.urlThumb);
        cv.put("YT_TITLE", youtubeItem.title);
        cv.put("YT_URL", youtubeItem.urlVideo);
        // Epoch milliseconds at insert time; getAllFavorites sorts on this value, so favourites
        // added later are listed first.
        cv.put("YT_TIME_INSERT", System.currentTimeMillis());
        // Nothing here checks for an existing row, so calling this twice for the same video stores
        // two rows.
        return database.insert("YoutubeFavoriteDB", null, cv);
    }

    public ArrayList<YoutubeItem> getAllFavorites() {
        ArrayList<YoutubeItem> favoriteArrayList = new ArrayList<>();
        database = helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM YoutubeFavoriteDB ORDER BY YT_TIME_INSERT DESC",
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Columns are looked up by name, so the column order returned by SELECT *
                        // does not matter here.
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
                // Closing the helper also closes the shared handle; the finally block then closes
                // the cursor a second time, which has no further effect.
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
     * The rows stored for this video; an empty cursor when it is not a favourite.
     */
    public Cursor readItem(YoutubeItem youtubeItem) {
        database = helper.getReadableDatabase();
        return database.rawQuery("SELECT * FROM YoutubeFavoriteDB WHERE YT_ID = ?", new String[]{String.valueOf(youtubeItem.videoId)});
    }
}
